/*
 * Runs the subscription purchase flow through the Play Billing client that a PurchaseView
 * supplies, and keeps that view in static state that every method reads. initialize stores the
 * view, queries existing subscriptions and connects the client. BillingSetupListener then calls
 * buildProductQuery, and the product details that come back are posted to the main thread, stored
 * on the view and turned into month and year price labels. startPurchase launches the flow for one
 * stored product. Results reach onPurchasesUpdated, exposed through getPurchasesUpdatedListener,
 * which acknowledges each purchase and sends it to the matching view callback, or else shows a
 * dialog.
 */
package com.example.commoncodelibrary.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.example.commoncodelibrary.R;
import com.example.commoncodelibrary.dialogs.PlayStoreDialogs;
import com.example.commoncodelibrary.interfaces.PurchaseView;
import com.example.commoncodelibrary.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class BillingManager {
    /**
     * The single instance. All fields are static, so every caller works on the same view and
     * indexes.
     */
    public static final BillingManager INSTANCE = new BillingManager();
    /**
     * Positions of the monthly and yearly subscription in the view's product details list. They
     * start at 1 and 0 and are recomputed each time updatePriceLabels runs.
     */
    private static int monthIndex = 1;
    private static int yearIndex = 0;
    /**
     * The current view, set by initialize or setBillingMethods. Every read is null-checked,
     * because the listeners can fire when no view is set.
     */
    private static PurchaseView billingMethods;
    /**
     * Gates the purchase-cancelled dialog, so that several USER_CANCELED results within 300 ms
     * show only one dialog.
     */
    private static boolean firstDialog = true;
    
    private static final PurchasesUpdatedListener purchasesUpdatedListener = BillingManager::onPurchasesUpdated;
    private static final AcknowledgePurchaseResponseListener acknowledgeListener = BillingManager::onAcknowledged;
    private static PurchasesResponseListener purchaseQueryListener = (billingResult, purchases) -> {
    };
    
    /**
     * The private constructor keeps INSTANCE the only object.
     */
    private BillingManager() {
        super();
    }
    
    /**
     * Callback for queryProductDetailsAsync. It can run off the main thread, so delivery is
     * re-posted to the main looper. The billing result is not inspected here.
     */
    private final void postProductDetails(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        new Handler(Looper.getMainLooper()).post(() -> deliverProductDetails(productDetailsList));
    }
    
    /**
     * Stores the list on the view, then reads it back from the view. Prices are recomputed only if
     * the view now holds a non-empty list.
     */
    private final void deliverProductDetails(List<ProductDetails> productDetailsList) {
        if (billingMethods != null) {
            billingMethods.setProductDetailsList(productDetailsList);
        }
        List<ProductDetails> details = billingMethods != null ? billingMethods.getProductDetailsList() : null;
        if (details != null && !details.isEmpty()) {
            updatePrices();
        }
    }
    
    /**
     * The view must be stored before querySubscriptions and startConnection run, because both, and
     * the later setup callback, read the static field. The setup result arrives in
     * BillingSetupListener, which then calls buildProductQuery.
     */
    public final void initialize(PurchaseView billingMethodsInterface) {
        billingMethods = billingMethodsInterface;
        querySubscriptions();
        BillingClient billingClient = billingMethodsInterface.getBillingClient();
        if (billingClient != null) {
            billingClient.startConnection(new BillingSetupListener());
        }
    }
    
    /**
     * index is a position in the view's product details list, the same list that monthIndex and
     * yearIndex point into.
     */
    public final void startPurchase(int index) {
        BillingClient billingClient = billingMethods != null ? billingMethods.getBillingClient() : null;
        // With a ready client and loaded details, the flow is launched. With a ready client but no
        // details, only the progress indicator is hidden.
        if (billingClient != null && billingClient.isReady()) {
            List<ProductDetails> productDetailsList = billingMethods != null ? billingMethods.getProductDetailsList() : null;
            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                launchPurchaseFlow(productDetailsList.get(index));
                return;
            }
            if (billingMethods != null) {
                billingMethods.hideProgress();
            }
            return;
        }
        // The client is missing or not ready. If Wi-Fi internet is available the fault is put down
        // to Play services; otherwise a connection dialog is shown whose retry calls startPurchase
        // again with the same index.
        if (billingMethods != null) {
            billingMethods.hideProgress();
        }
        Activity activity = billingMethods != null ? billingMethods.getAttachedActivity() : null;
        if (activity != null) {
            if (NetworkUtils.INSTANCE.isWifiInternetAvailable(activity)) {
                PlayStoreDialogs.instance.showPlayServicesUnavailableDialog(activity);
                return;
            }
            PlayStoreDialogs.instance.showConnectionErrorDialog(activity, () -> startPurchase(index));
        }
    }
    
    /**
     * Shared by the SERVICE_DISCONNECTED and SERVICE_UNAVAILABLE branches of onPurchasesUpdated.
     */
    private final void showErrorDialog() {
        Activity activity = billingMethods != null ? billingMethods.getAttachedActivity() : null;
        if (activity != null) {
            PlayStoreDialogs.instance.showPlayServicesUnavailableDialog(activity);
        }
    }
    
    /**
     * The view is told only about an OK acknowledgement; any other result is dropped without
     * notice.
     */
    private static void onAcknowledged(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (billingMethods != null) {
                billingMethods.onPurchaseUpdated();
            }
        }
    }
    
    /**
     * Only PURCHASED purchases are acted on. Acknowledgement is asynchronous and is not awaited
     * before dispatch. onPurchaseUpdated is called for every purchased item, even one whose id
     * matches none of the four product ids.
     */
    private final void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                BillingClient billingClient = billingMethods != null ? billingMethods.getBillingClient() : null;
                if (billingClient != null) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(params, acknowledgeListener);
                }
            }
            // Only the first product id of the purchase is matched. The ids are tried in order
            // primary, secondary, third, fourth, and the first match wins.
            String productId = purchase.getProducts().get(0);
            if (Objects.equals(productId, billingMethods != null ? billingMethods.getPrimaryProductId() : null)) {
                if (billingMethods != null) {
                    billingMethods.onPrimaryPurchased();
                }
            } else if (Objects.equals(productId, billingMethods != null ? billingMethods.getSecondaryProductId() : null)) {
                if (billingMethods != null) {
                    billingMethods.onSecondaryPurchased();
                }
            } else if (Objects.equals(productId, billingMethods != null ? billingMethods.getThirdProductId() : null)) {
                if (billingMethods != null) {
                    billingMethods.onThirdPurchased();
                }
            } else if (Objects.equals(productId, billingMethods != null ? billingMethods.getFourthProductId() : null)) {
                if (billingMethods != null) {
                    billingMethods.onFourthPurchased();
                }
            }
            if (billingMethods != null) {
                billingMethods.onPurchaseUpdated();
            }
            return;
        }
        purchase.getPurchaseState();
    }
    
    /**
     * The progress indicator is hidden first, whatever the outcome. Response codes not tested
     * below end here with nothing further.
     */
    private static void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingMethods != null) {
            billingMethods.hideProgress();
        }
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            INSTANCE.showErrorDialog();
            return;
        }
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    INSTANCE.handlePurchase(purchase);
                }
            }
            return;
        }
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Example: a cancel at 0 ms shows the dialog, and a second cancel at 100 ms finds the
            // flag false and is skipped. Every cancel schedules its own reset 300 ms later.
            if (firstDialog) {
                firstDialog = false;
                Activity activity = billingMethods != null ? billingMethods.getAttachedActivity() : null;
                if (activity != null) {
                    PlayStoreDialogs.instance.showPurchaseCanceledDialog(activity);
                }
            }
            // Allow the cancel dialog again after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> firstDialog = true, 300L);
            return;
        }
        if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            INSTANCE.showErrorDialog();
            return;
        }
        // When the client gives no purchase list, ownership is assumed to be the primary product.
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    INSTANCE.handlePurchase(purchase);
                }
            } else {
                if (billingMethods != null) {
                    billingMethods.onPrimaryPurchased();
                }
                if (billingMethods != null) {
                    billingMethods.onPurchaseUpdated();
                }
            }
            return;
        }
        // The retry callback is empty, so this dialog only informs the user and starts no new
        // attempt.
        if (responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
            Activity activity = billingMethods != null ? billingMethods.getAttachedActivity() : null;
            if (activity != null) {
                PlayStoreDialogs.instance.showConnectionErrorDialog(activity, () -> {
                });
            }
        }
    }
    
    /**
     * Always uses the first subscription offer's token, so the product must have at least one
     * subscription offer. Nothing is launched unless both an activity and a client are available.
     */
    private final void launchPurchaseFlow(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        List<BillingFlowParams.ProductDetailsParams> paramsList = Collections.singletonList(builder.setOfferToken(offers.get(0).getOfferToken()).build());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).build();
        Activity activity = billingMethods != null ? billingMethods.getAttachedActivity() : null;
        BillingClient billingClient = billingMethods != null ? billingMethods.getBillingClient() : null;
        if (activity != null && billingClient != null) {
            billingClient.launchBillingFlow(activity, flowParams);
        }
    }
    
    // Package-private so that BillingSetupListener can call it once the connection is set up
    final void buildProductQuery(BillingResult billingResult) {
        // Only an OK setup builds the query. Only the primary and secondary ids are requested,
        // both as SUBS, and a null id is left out of the list.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            String primaryId = billingMethods != null ? billingMethods.getPrimaryProductId() : null;
            if (primaryId != null) {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(primaryId).setProductType(BillingClient.ProductType.SUBS).build();
                productList.add(product);
            }
            String secondaryId = billingMethods != null ? billingMethods.getSecondaryProductId() : null;
            if (secondaryId != null) {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(secondaryId).setProductType(BillingClient.ProductType.SUBS).build();
                productList.add(product);
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            requestProductDetails(params);
        }
    }
    
    /**
     * Results return through postProductDetails, which moves them onto the main thread.
     */
    private final void requestProductDetails(QueryProductDetailsParams params) {
        if (billingMethods != null) {
            BillingClient billingClient = billingMethods.getBillingClient();
            if (billingClient != null) {
                billingClient.queryProductDetailsAsync(params, this::postProductDetails);
            }
        }
    }
    
    /**
     * Asks for existing SUBS purchases. It needs the view to be set already, which initialize
     * ensures.
     */
    private final void querySubscriptions() {
        BillingClient billingClient = billingMethods != null ? billingMethods.getBillingClient() : null;
        if (billingClient != null) {
            QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS);
            billingClient.queryPurchasesAsync(builder.build(), purchaseQueryListener);
        }
    }
    
    /**
     * Label work runs on the attached activity's UI thread. Without an activity, the labels are
     * not updated.
     */
    private final void updatePrices() {
        PurchaseView methods = billingMethods;
        if (methods != null) {
            Activity activity = methods.getAttachedActivity();
            if (activity != null) {
                activity.runOnUiThread(BillingManager::updatePriceLabels);
            }
        }
    }
    
    /**
     * Reads the formatted price of the first pricing phase of the first offer for entries 1 and 0.
     * This needs at least two entries, each with a price containing a digit. Non-digits are
     * stripped before comparing: "$4.99" becomes 499 and "$29.99" becomes 2999.
     */
    private static void updatePriceLabels() {
        List<ProductDetails> productDetailsList = billingMethods != null ? billingMethods.getProductDetailsList() : null;
        String secondPrice = productDetailsList.get(1).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        StringBuilder secondDigits = new StringBuilder();
        for (int i = 0; i < secondPrice.length(); i++) {
            char c = secondPrice.charAt(i);
            if (Character.isDigit(c)) {
                secondDigits.append(c);
            }
        }
        int secondAmount = Integer.parseInt(secondDigits.toString());
        String firstPrice = productDetailsList.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        StringBuilder firstDigits = new StringBuilder();
        for (int i = 0; i < firstPrice.length(); i++) {
            char c = firstPrice.charAt(i);
            if (Character.isDigit(c)) {
                firstDigits.append(c);
            }
        }
        // The more expensive subscription is treated as the yearly one
        if (secondAmount > Integer.parseInt(firstDigits.toString())) {
            // For the prices above, entry 1 is dearer, so month is 0 and year is 1. Equal amounts
            // fall through to the else branch.
            monthIndex = 0;
            yearIndex = 1;
        } else {
            monthIndex = 1;
            yearIndex = 0;
        }
        Context monthContext = billingMethods != null ? billingMethods.getAttachedActivity() : null;
        // The string resources month and year act as format templates, each taking the formatted
        // price as its argument.
        String monthTemplate = monthContext.getString(R.string.month);
        String monthPrice = productDetailsList.get(monthIndex).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        String monthText = String.format(monthTemplate, monthPrice);
        Context yearContext = billingMethods != null ? billingMethods.getAttachedActivity() : null;
        String yearTemplate = yearContext.getString(R.string.year);
        String yearPrice = productDetailsList.get(yearIndex).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        String yearText = String.format(yearTemplate, yearPrice);
        if (billingMethods != null) {
            billingMethods.setPrices(monthText, yearText);
        }
    }
    
    /**
     * Holds 1 until updatePriceLabels has run at least once.
     */
    public final int getMonthIndex() {
        return monthIndex;
    }
    
    public final int getYearIndex() {
        return yearIndex;
    }
    
    public final PurchasesUpdatedListener getPurchasesUpdatedListener() {
        return purchasesUpdatedListener;
    }
    
    /**
     * Swaps the view only. Unlike initialize, it neither queries nor connects.
     */
    public final void setBillingMethods(PurchaseView methods) {
        billingMethods = methods;
    }
}
