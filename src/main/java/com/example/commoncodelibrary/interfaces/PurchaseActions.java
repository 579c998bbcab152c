/*
 * Contract for a host that supplies an Activity, a BillingClient and four product ids, and
 * receives a callback for each of the four products purchased plus restore success or failure.
 */
package com.example.commoncodelibrary.interfaces;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

public interface PurchaseActions {
    void onRestoreFailed();

    void onFourthPurchased();
    Activity getActivity();
    String getFourthProductId();
    String getSecondaryProductId();

    BillingClient getBillingClient();

    void onSecondaryPurchased();
    void onThirdPurchased();
    void onPrimaryPurchased();

    String getPrimaryProductId();
    void onRestoreFinished();
    String getThirdProductId();

}
