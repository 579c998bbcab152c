package com.example.commoncodelibrary.interfaces;

import android.app.Activity;

import com.android.billingclient.api.d_2;

import java.util.List;

public interface PurchaseView {
    Activity getActivity();
    String getProductId();
    d_2 getBillingResult();
    List getProductList();

    String getPrice();

    String getTitle();

    String getSubtitle();
    void showProducts(List products);

    void showMessage(String title, String message);

    void onPurchaseStarted();

    void onPurchaseCancelled();

    void onPurchaseSuccess();

    void onPurchaseFailed();

    void onRestore();

    void onClose();
}
