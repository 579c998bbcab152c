package com.galdara.screens

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import app.ads.AppHelper
import app.ads.AppState.INSTANCE as AppState
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.example.commoncodelibrary.billing.BillingRestorer
import com.example.commoncodelibrary.dialogs.CustomDialog
import com.example.commoncodelibrary.dialogs.PlayStoreDialogs
import com.galdara.R
import com.galdara.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 2, 11 and 22: the start screen, purchase restore at start and the update check with no store. */
@RunWith(RobolectricTestRunner::class)
class StartConnectionActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreProvider.install()
        val FLAGS = listOf("is_premium_monthly_avail", "is_premium_anually_avail", "is_lifetime_purchase_available", "is_ad_free_service_available")
    }

    private val app = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)

    /** PlayStoreDialogs keeps its last dialogs in statics; one left by an earlier test can't be closed here. */
    @Before
    fun forgetEarlierDialogs() = listOf("alertDialog", "customDialog").forEach {
        PlayStoreDialogs::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    private fun online() {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun launch() = Robolectric.buildActivity(StartConnectionActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(cond: () -> Boolean) {
        for (i in 0 until 200) { idle(); if (cond()) return; Thread.sleep(20) }
        assertTrue(cond())
    }

    private fun purchase(product: String) = Purchase(
        """{"orderId":"o1","packageName":"com.galdara","productId":"$product","purchaseTime":1,"purchaseState":0,"purchaseToken":"t","acknowledged":true}""", "sig")

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    @Test
    fun eachButtonStoresItsTypeAndOpensTheDrawer() {
        online()
        for ((button, type) in listOf(R.id.firstConnectionButton to 1, R.id.secondConnectionButton to 2, R.id.thirdConnectionButton to 3)) {
            val sca = launch()
            sca.findViewById<View>(button).performClick()
            assertEquals(type, AppState.prefs.getInt("connectiontype", 0))
            val next = shadowOf(sca).nextStartedActivity
            assertEquals(NavigationDrawer::class.java.name, next.component?.className)
            assertEquals(type, next.getIntExtra("connectiontype", 0))
            assertTrue(sca.isFinishing)
        }
        val sca = launch()
        sca.binding.continueButton.performClick()
        assertEquals(1, AppState.prefs.getInt("connectiontype", 0))
        assertEquals(NavigationDrawer::class.java.name, shadowOf(sca).nextStartedActivity.component?.className)
    }

    @Test
    fun aFourDigitPinIsStoredWhenNoneIsAndKeptOtherwise() {
        online()
        launch()
        waitFor { AppState.prefs.getString("password", "")!!.isNotEmpty() }
        assertTrue(AppState.prefs.getString("password", "")!!.toInt() in 1000..9999)
        val pin = StartConnectionActivity::class.java.getDeclaredMethod("generateRandomPin").apply { isAccessible = true }
        val sca = launch()
        repeat(2000) { assertTrue((pin.invoke(sca) as Int) in 1000..9999) }
        AppState.prefs.putString("password", "2468")
        launch()
        Thread.sleep(200); idle()
        assertEquals("2468", AppState.prefs.getString("password", ""))
    }

    @Test
    fun backAsksBeforeExitingAndNoStays() {
        online()
        val sca = launch()
        sca.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        assertTrue(dialog.isShowing)
        assertEquals(sca.getString(R.string.yes), dialog.findViewById<android.widget.TextView>(R.id.btnYes)!!.text.toString())
        dialog.findViewById<View>(R.id.btnNo)!!.performClick()
        assertFalse(dialog.isShowing)
        assertFalse(sca.isFinishing)
    }

    @Test
    fun updateCheckWithNoStoreLetsTheStartScreenGoOn() {
        online()
        val sca = launch()
        Thread.sleep(300); idle()
        assertFalse(sca.isFinishing)
        assertNull(shadowOf(sca).nextStartedActivity)
        assertEquals(View.VISIBLE, sca.binding.premiumBanner.visibility)
    }

    @Test
    fun restoredPurchasesSetTheirFlagsAndHideThePremiumViews() {
        online()
        val sca = launch()
        val listener = BillingRestorer.INSTANCE.purchasesUpdatedListener
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase("premium_annual"), purchase("lifetime"), purchase("adfree")))
        assertEquals(listOf(false, true, true, true), FLAGS.map { AppState.prefs.getBoolean(it, false) })
        listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        idle()
        assertTrue(AppState.prefs.getBoolean("is_premium_monthly_avail", false))
        assertEquals(View.GONE, sca.binding.premiumBanner.visibility)
    }

    @Test
    fun withNothingRestoredTheAppStaysFree() {
        FLAGS.forEach { AppState.prefs.putBoolean(it, true) }
        shadowOf(cm).setActiveNetworkInfo(null)
        val sca = launch()
        // no network: the restore fails, says so, and the purchase flags are cleared
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertTrue(FLAGS.none { AppState.prefs.getBoolean(it, false) })
        assertFalse(AppHelper.isPremiumPurchased())
        assertEquals(View.VISIBLE, sca.binding.premiumBanner.visibility)
    }
}
