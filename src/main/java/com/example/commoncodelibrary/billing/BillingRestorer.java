/*
 * Restores existing subscriptions for a PurchaseActions view held in static state. startRestore
 * connects the view's billing client when Wi-Fi internet is available; otherwise it reports
 * failure and shows a connection dialog whose retry runs startRestore again. After an OK setup,
 * RestoreSetupListener calls queryRestoredPurchases, whose asynchronous result sends owned primary
 * or secondary products to the view. A separate purchase-update listener acknowledges and
 * dispatches purchases the way BillingManager does, with no onPurchaseUpdated call.
 */
package com.example.commoncodelibrary.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.example.commoncodelibrary.dialogs.PlayStoreDialogs;
import com.example.commoncodelibrary.interfaces.PurchaseActions;
import com.example.commoncodelibrary.utils.NetworkUtils;

import java.util.List;
import java.util.Objects;

public final class BillingRestorer {
    public static final BillingRestorer INSTANCE = new BillingRestorer();
    /**
     * Only read and written through getRestored and setRestored. Nothing in this class changes it
     * on its own.
     */
    private static boolean restored;
    private static final PurchasesUpdatedListener purchasesUpdatedListener = BillingRestorer::onPurchasesUpdated;
    private static PurchaseActions billingRestoreInterface;
    private static final AcknowledgePurchaseResponseListener acknowledgeListener = billingResult -> {
    };
    
    private BillingRestorer() {
        super();
    }
    
    public final boolean getRestored() {
        return restored;
    }
    
    public final void setRestored(boolean value) {
        restored = value;
    }
    
    public final PurchasesUpdatedListener getPurchasesUpdatedListener() {
        return purchasesUpdatedListener;
    }
    
    public final void setBillingRestoreInterface(PurchaseActions restoreInterface) {
        billingRestoreInterface = restoreInterface;
    }
    
    /**
     * The interface is stored before connecting, so the setup listener and the retry dialog can
     * reach it. If there is internet but no client, nothing happens and no callback reaches the
     * view.
     */
    public final void startRestore(PurchaseActions restoreInterface) {
        billingRestoreInterface = restoreInterface;
        Activity activity = restoreInterface.getActivity();
        if (NetworkUtils.INSTANCE.isWifiInternetAvailable(activity)) {
            if ((billingRestoreInterface != null ? billingRestoreInterface.getBillingClient() : null) != null) {
                BillingClient billingClient = restoreInterface.getBillingClient();
                billingClient.startConnection(new RestoreSetupListener());
            }
            return;
        }
        showRestoreDialog();
    }
    
    /**
     * The purchase query is asynchronous, so onRestoreFinished is called right after it is queued,
     * before onPurchasesQueried runs. It is called only while the activity is not finishing.
     */
    public final void queryRestoredPurchases() {
        PurchasesResponseListener listener = BillingRestorer::onPurchasesQueried;
        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS);
        if (billingRestoreInterface != null) {
            BillingClient billingClient = billingRestoreInterface.getBillingClient();
            if (billingClient != null) {
                billingClient.queryPurchasesAsync(builder.build(), listener);
            }
        }
        if (billingRestoreInterface != null) {
            Activity activity = billingRestoreInterface.getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (billingRestoreInterface != null) {
                    billingRestoreInterface.onRestoreFinished();
                }
            }
        }
    }
    
    /**
     * The billing result is not checked. For each purchase, the first product id is matched
     * against the primary and then the secondary id, and other ids are ignored. Purchase state is
     * not checked and nothing is acknowledged here. An empty list reports a failed restore.
     */
    private static void onPurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {
        if (!purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                String productId = purchase.getProducts().get(0);
                if (Objects.equals(productId, billingRestoreInterface != null ? billingRestoreInterface.getPrimaryProductId() : null)) {
                    if (billingRestoreInterface != null) {
                        billingRestoreInterface.onPrimaryPurchased();
                    }
                } else if (Objects.equals(productId, billingRestoreInterface != null ? billingRestoreInterface.getSecondaryProductId() : null)) {
                    if (billingRestoreInterface != null) {
                        billingRestoreInterface.onSecondaryPurchased();
                    }
                }
            }
        } else {
            if (billingRestoreInterface != null) {
                billingRestoreInterface.onRestoreFailed();
            }
        }
    }
    
    /**
     * Only OK and ITEM_ALREADY_OWNED are acted on. For ITEM_ALREADY_OWNED with no list, the
     * primary product is assumed, and the restore is then marked finished.
     */
    private static void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    INSTANCE.handlePurchase(purchase);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    INSTANCE.handlePurchase(purchase);
                }
            } else {
                if (billingRestoreInterface != null) {
                    billingRestoreInterface.onPrimaryPurchased();
                }
            }
            if (billingRestoreInterface != null) {
                billingRestoreInterface.onRestoreFinished();
            }
        }
    }
    
    /**
     * Failure is reported before the dialog is shown. The retry captures the same interface and
     * calls startRestore with it.
     */
    private final void showRestoreDialog() {
        PurchaseActions restoreInterface = billingRestoreInterface;
        if (restoreInterface != null) {
            restoreInterface.onRestoreFailed();
            Activity activity = restoreInterface.getActivity();
            if (activity != null && !activity.isFinishing()) {
                PlayStoreDialogs.instance.showConnectionErrorDialog(activity, () -> startRestore(restoreInterface));
            }
        }
    }
    
    /**
     * Only PURCHASED items are acted on. Unacknowledged ones are acknowledged without waiting for
     * the result, then sent to the first matching of the four product callbacks.
     */
    private final void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                if (billingRestoreInterface != null) {
                    BillingClient billingClient = billingRestoreInterface.getBillingClient();
                    if (billingClient != null) {
                        billingClient.acknowledgePurchase(params, acknowledgeListener);
                    }
                }
            }
            String productId = purchase.getProducts().get(0);
            if (Objects.equals(productId, billingRestoreInterface != null ? billingRestoreInterface.getPrimaryProductId() : null)) {
                if (billingRestoreInterface != null) {
                    billingRestoreInterface.onPrimaryPurchased();
                }
            } else if (Objects.equals(productId, billingRestoreInterface != null ? billingRestoreInterface.getSecondaryProductId() : null)) {
                if (billingRestoreInterface != null) {
                    billingRestoreInterface.onSecondaryPurchased();
                }
            } else if (Objects.equals(productId, billingRestoreInterface != null ? billingRestoreInterface.getThirdProductId() : null)) {
                if (billingRestoreInterface != null) {
                    billingRestoreInterface.onThirdPurchased();
                }
            } else if (Objects.equals(productId, billingRestoreInterface != null ? billingRestoreInterface.getFourthProductId() : null)) {
                if (billingRestoreInterface != null) {
                    billingRestoreInterface.onFourthPurchased();
                }
            }
        }
    }
}
