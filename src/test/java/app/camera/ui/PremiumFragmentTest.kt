package app.camera.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import app.ads.AdBannerController
import app.ads.AppHelper
import app.ads.AppState.INSTANCE as AppState
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.example.commoncodelibrary.adapter.IndicatorAdapter
import com.example.commoncodelibrary.billing.BillingManager
import com.example.commoncodelibrary.dialogs.CustomDialog
import com.example.commoncodelibrary.dialogs.PlayStoreDialogs
import com.example.commoncodelibrary.fragment.UpgradeFeaturesFragment
import com.example.commoncodelibrary.interfaces.SelectionListener
import com.galdara.R
import com.galdara.screens.NavigationDrawer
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Job 10 (premium screen and its plans pager) and job 20 (ad banner with house ads). */
@RunWith(RobolectricTestRunner::class)
class PremiumFragmentTest {
    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreProvider.install()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    private lateinit var nd: NavigationDrawer

    /** PlayStoreDialogs keeps its last dialogs in statics; one left by an earlier test can't be closed here. */
    @Before
    fun forgetEarlierDialogs() = listOf("alertDialog", "customDialog").forEach {
        PlayStoreDialogs::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    private fun online(on: Boolean) {
        if (!on) return shadowOf(cm).setActiveNetworkInfo(null)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(cond: () -> Boolean) {
        for (i in 0 until 200) { idle(); if (cond()) return; Thread.sleep(20) }
        assertTrue(cond())
    }

    private fun launch() {
        nd = Robolectric.buildActivity(NavigationDrawer::class.java,
            Intent(app, NavigationDrawer::class.java).putExtra("connectiontype", 1)).setup().get()
        idle(1100)
    }

    private fun openPremium(): PremiumFragment {
        nd.showUpgradeFragment()
        idle(1100)
        return nd.getCurrentFragment() as PremiumFragment
    }

    private fun <T : View> plansView(pf: PremiumFragment, id: Int): T = pf.getProductFragment()!!.requireView().findViewById(id)

    @Test
    fun premiumScreenShowsThePlansAndAPurchaseButtonSaysWhyItCannotBuy() {
        online(true)
        launch()
        val pf = openPremium()
        assertEquals(7, plansView<ViewPager2>(pf, R.id.viewPager).adapter!!.itemCount)
        // Play Billing is not ready and there is no Play Store: the "Play Store is disabled" dialog
        pf.binding.monthlyButton.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        assertEquals(nd.getString(R.string.to_proceed_with_the_purchase_please_enable_the_google_play_store),
            dialog.findViewById<android.widget.TextView>(R.id.tvMessage)!!.text.toString())
        dialog.dismiss()
        // no network: the connection error dialog
        online(false)
        idle(1100)
        pf.binding.yearlyButton.performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertFalse(AppHelper.isPremiumPurchased())
    }

    @Test
    fun aPurchaseHandedInSetsItsFlagHidesThePremiumItemAndTheAds() {
        online(true)
        launch()
        openPremium()
        val purchase = Purchase("""{"orderId":"o","packageName":"com.galdara","productId":"premium_monthly","purchaseTime":1,
            "purchaseState":0,"purchaseToken":"t","acknowledged":true}""", "sig")
        BillingManager.INSTANCE.purchasesUpdatedListener.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), listOf(purchase))
        idle(1100)
        assertTrue(AppState.prefs.getBoolean("is_premium_monthly_avail", false))
        assertFalse(nd.binding.navView.menu.findItem(R.id.nav_go_premium).isVisible)
        assertFalse(nd.getCurrentFragment() is PremiumFragment)
        assertEquals(View.GONE, nd.binding.llAds.visibility)
        val status = NavigationDrawer::class.java.getDeclaredMethod("getSubscriptionStatus").apply { isAccessible = true }
        assertEquals("Monthly", status.invoke(nd))
        AppHelper.resetPurchaseFlags()
        AppState.prefs.putBoolean("is_premium_anually_avail", true)
        assertEquals("Annually", status.invoke(nd))
        AppHelper.resetPurchaseFlags()
        assertEquals("Not Subscribed", status.invoke(nd))
    }

    @Test
    fun thePagerMovesPageByPageAndShowsItsIndicatorPastTheFirstPage() {
        online(true)
        launch()
        val pf = openPremium()
        val pager = plansView<ViewPager2>(pf, R.id.viewPager)
        val prev = plansView<View>(pf, R.id.btnPrev)
        val next = plansView<View>(pf, R.id.btnNext)
        val indicator = plansView<View>(pf, R.id.rvPageNumber)
        assertEquals(listOf(0, View.GONE, View.GONE, View.VISIBLE), listOf(pager.currentItem, prev.visibility, indicator.visibility, next.visibility))
        next.performClick(); idle()
        assertEquals(listOf(1, View.VISIBLE, View.VISIBLE, 1), listOf(pager.currentItem, prev.visibility, indicator.visibility, UpgradeFeaturesFragment.getSelectedPage()))
        val plans = pf.getProductFragment()!!
        plans.onItemSelected(99); idle()
        assertEquals(1, plans.getCurrentPage())
        plans.onItemSelected(6); idle()
        assertEquals(View.INVISIBLE, next.visibility)
        prev.performClick(); idle()
        assertEquals(5, plans.getCurrentPage())
        plans.goToFirstPage(); idle()
        assertEquals(0, plans.getCurrentPage())

        // the indicator marks the page shown and a tap on a number opens that page
        val picked = mutableListOf<Int>()
        val adapter = IndicatorAdapter(nd, 7, SelectionListener { picked += it })
        UpgradeFeaturesFragment.setSelectedPage(3)
        val holders = (0 until 7).map { p -> adapter.onCreateViewHolder(FrameLayout(nd), 0).also { adapter.onBindViewHolder(it, p) } }
        assertEquals(listOf(3), holders.indices.filter { holders[it].binding.tvNumber.alpha == 1f })
        assertEquals("4", holders[3].binding.tvNumber.text.toString())
        holders[5].binding.rootLayout.performClick()
        assertEquals(listOf(5), picked)
    }

    @Test
    fun aFailedAdLoadShowsAHouseAdWhosePremiumAdOpensThePremiumScreen() {
        online(true)
        launch()
        waitFor { nd.binding.imgAd.visibility == View.VISIBLE }
        assertEquals(View.GONE, nd.binding.adView.visibility)
        assertEquals(View.VISIBLE, nd.binding.llAds.visibility)
        val controller = NavigationDrawer::class.java.getDeclaredField("adController").apply { isAccessible = true }.get(nd) as AdBannerController
        // the fifth Android house ad is the premium one
        AdBannerController::class.java.getDeclaredMethod("onAndroidAdClicked", Int::class.java, View::class.java)
            .apply { isAccessible = true }.invoke(controller, 4, nd.binding.imgAd)
        idle(1100)
        assertTrue(nd.getCurrentFragment() is PremiumFragment)
        assertEquals(View.GONE, nd.binding.llAds.visibility)
        // after a pause the controller still loads: the house ad comes back
        nd.binding.imgAd.visibility = View.GONE
        controller.cancelJobs()
        controller.refreshVisibility()
        waitFor { nd.binding.imgAd.visibility == View.VISIBLE }
        // premium hides the whole container
        AppState.prefs.putBoolean("is_lifetime_purchase_available", true)
        controller.refreshVisibility()
        assertEquals(View.GONE, nd.binding.llAds.visibility)
    }
}
