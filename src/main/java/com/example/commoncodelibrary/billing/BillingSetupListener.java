/*
 * Passes the billing client's setup result to BillingManager.buildProductQuery, which builds a
 * query only for an OK result. A lost connection is not handled.
 */
package com.example.commoncodelibrary.billing;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public final class BillingSetupListener implements BillingClientStateListener {
    
    BillingSetupListener() {
    }
    
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        BillingManager.INSTANCE.buildProductQuery(billingResult);
    }
    
    @Override
    public void onBillingServiceDisconnected() {
    }
}
