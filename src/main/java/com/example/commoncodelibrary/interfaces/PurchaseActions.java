package com.example.commoncodelibrary.interfaces;

import android.app.Activity;

import com.android.billingclient.api.d_2;

public interface PurchaseActions {
    void onViewCreated();

    void onConnect();
    Activity getActivity();
    String getPackageName();
    String getSku();

    d_2 getBillingResult();

    void onDisconnect();
    void onQueryPurchases();
    void onAcknowledge();

    String getOrderId();
    void onDestroyView();
    String getToken();

}
