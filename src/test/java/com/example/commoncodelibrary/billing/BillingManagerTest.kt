package com.example.commoncodelibrary.billing

import android.app.Activity
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.ads.AppHelper
import app.ads.AppState.INSTANCE as AppState
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.example.commoncodelibrary.R
import com.example.commoncodelibrary.dialogs.CustomDialog
import com.example.commoncodelibrary.dialogs.PlayStoreDialogs
import com.example.commoncodelibrary.interfaces.PurchaseView
import com.galdara.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** BillingManager's response-code branches and price ordering, and the premium rules they feed. */
@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreProvider.install()
    }

    /** A purchase screen that records what BillingManager tells it. */
    class Recorder(private val activity: Activity) : PurchaseView {
        val calls = mutableListOf<String>()
        var products: List<*>? = null
        var prices: Pair<String, String>? = null
        override fun getAttachedActivity() = activity
        override fun getPrimaryProductId() = "premium_monthly"
        override fun getSecondaryProductId() = "premium_annual"
        override fun getThirdProductId() = "lifetime"
        override fun getFourthProductId() = "adfree"
        override fun getBillingClient(): BillingClient? = null
        override fun getProductDetailsList() = products
        override fun setProductDetailsList(products: List<*>?) { this.products = products }
        override fun setPrices(monthText: String, yearText: String) { prices = monthText to yearText }
        override fun onPrimaryPurchased() { calls += "monthly" }
        override fun onSecondaryPurchased() { calls += "annual" }
        override fun onThirdPurchased() { calls += "lifetime" }
        override fun onFourthPurchased() { calls += "adfree" }
        override fun onPurchaseUpdated() { calls += "updated" }
        override fun hideProgress() { calls += "hide" }
    }

    private lateinit var activity: AppCompatActivity
    private lateinit var view: Recorder
    private val listener get() = BillingManager.INSTANCE.purchasesUpdatedListener

    /** PlayStoreDialogs keeps its last dialogs in statics; one left by an earlier test can't be closed here. */
    @Before
    fun forgetEarlierDialogs() = listOf("alertDialog", "customDialog").forEach {
        PlayStoreDialogs::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        view = Recorder(activity)
        BillingManager.INSTANCE.setBillingMethods(view)
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun purchase(product: String, state: Int = 0) = Purchase(
        """{"orderId":"o1","packageName":"com.galdara","productId":"$product","purchaseTime":1,"purchaseState":$state,"purchaseToken":"t","acknowledged":true}""", "sig")

    private fun subscription(id: String, price: String): ProductDetails {
        val json = """{"productId":"$id","type":"subs","title":"$id","name":"$id","description":"","skuDetailsToken":"k",
            "subscriptionOfferDetails":[{"basePlanId":"b","offerIdToken":"o","offerTags":[],"pricingPhases":[{"formattedPrice":"$price",
            "priceAmountMicros":1,"priceCurrencyCode":"USD","billingPeriod":"P1M","billingCycleCount":0,"recurrenceMode":1}]}]}"""
        return ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)
    }

    private fun latestCustomDialogMessage() =
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<android.widget.TextView>(R.id.tvMessage)!!.text.toString()

    @Test
    fun okHandsEachPurchasedProductToItsCallbackAndSkipsPendingOnes() {
        listener.onPurchasesUpdated(result(BillingResponseCode.OK),
            listOf(purchase("premium_monthly"), purchase("premium_annual"), purchase("lifetime"), purchase("adfree"), purchase("premium_annual", 4)))
        assertEquals(listOf("hide", "monthly", "updated", "annual", "updated", "lifetime", "updated", "adfree", "updated"), view.calls)
    }

    @Test
    fun alreadyOwnedWithNoListCountsAsThePrimarySubscription() {
        listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        assertEquals(listOf("hide", "monthly", "updated"), view.calls)
    }

    @Test
    fun serviceErrorsCancelAndNetworkErrorShowTheirDialogs() {
        for (code in listOf(BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.SERVICE_UNAVAILABLE)) {
            listener.onPurchasesUpdated(result(code), null)
            assertEquals(activity.getString(R.string.play_store_services_is_currently_unavailable), latestCustomDialogMessage())
        }
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        val cancelled = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(cancelled.isShowing)
        cancelled.dismiss()
        // a second cancel within 300 ms shows no second dialog
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        listener.onPurchasesUpdated(result(BillingResponseCode.NETWORK_ERROR), null)
        val network = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(network.isShowing && network !== cancelled)
        listener.onPurchasesUpdated(result(BillingResponseCode.ERROR), null)
        assertEquals(List(6) { "hide" }, view.calls)
    }

    @Test
    fun startPurchaseWithNoStoreHidesProgressAndSaysWhy() {
        BillingManager.INSTANCE.startPurchase(0)
        assertEquals(listOf("hide"), view.calls)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun pricesAreOrderedCheaperAsMonthlyAndDearerAsYearly() {
        val deliver = BillingManager::class.java.getDeclaredMethod("deliverProductDetails", List::class.java).apply { isAccessible = true }
        deliver.invoke(BillingManager.INSTANCE, listOf(subscription("premium_annual", "$19.99"), subscription("premium_monthly", "$1.99")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.month, "$1.99") to activity.getString(R.string.year, "$19.99"), view.prices)
        assertEquals(1, BillingManager.INSTANCE.monthIndex)
        assertEquals(0, BillingManager.INSTANCE.yearIndex)
        deliver.invoke(BillingManager.INSTANCE, listOf(subscription("premium_monthly", "$2.49"), subscription("premium_annual", "$24.99")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.month, "$2.49") to activity.getString(R.string.year, "$24.99"), view.prices)
        assertEquals(0, BillingManager.INSTANCE.monthIndex)
        assertEquals(1, BillingManager.INSTANCE.yearIndex)
    }

    @Test
    fun premiumIsAnySubscriptionOrLifetimeAndAdFreeAlsoCountsTheAdFreeFlag() {
        assertFalse(AppHelper.isPremiumPurchased() || AppHelper.isAdFreeAvailable())
        AppState.prefs.putBoolean("is_ad_free_service_available", true)
        assertTrue(AppHelper.isAdFreeAvailable())
        assertFalse(AppHelper.isPremiumPurchased())
        for (flag in listOf("is_premium_monthly_avail", "is_premium_anually_avail", "is_lifetime_purchase_available")) {
            AppHelper.resetPurchaseFlags()
            AppState.prefs.putBoolean(flag, true)
            assertTrue(AppHelper.isPremiumPurchased() && AppHelper.isAdFreeAvailable())
        }
        AppHelper.resetPurchaseFlags()
        assertFalse(AppHelper.isPremiumPurchased() || AppHelper.isAdFreeAvailable())
    }
}
