/*
 * Contract for a purchase screen that supplies its Activity, BillingClient and four product ids.
 * It stores a raw product-details list, shows month and year price text, hides progress and
 * receives a callback for each purchased product and for purchase updates.
 */
package com.example.commoncodelibrary.interfaces;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import java.util.List;

public interface PurchaseView {
    Activity getAttachedActivity();
    String getPrimaryProductId();
    BillingClient getBillingClient();
    List getProductDetailsList();

    String getFourthProductId();

    String getSecondaryProductId();

    String getThirdProductId();
    void setProductDetailsList(List products);

    void setPrices(String monthText, String yearText);

    void onThirdPurchased();

    void onPurchaseUpdated();

    void onSecondaryPurchased();

    void onPrimaryPurchased();

    void hideProgress();

    void onFourthPurchased();
}
