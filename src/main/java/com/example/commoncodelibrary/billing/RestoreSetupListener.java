/*
 * Starts BillingRestorer's purchase query once the restore connection reports OK. Any other setup
 * result ends the restore with no callback to the view, and a lost connection is ignored.
 */
package com.example.commoncodelibrary.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public final class RestoreSetupListener implements BillingClientStateListener {
    
    RestoreSetupListener() {
    }
    
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            BillingRestorer.INSTANCE.queryRestoredPurchases();
        }
    }
    
    @Override
    public void onBillingServiceDisconnected() {
    }
}
