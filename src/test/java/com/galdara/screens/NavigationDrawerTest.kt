package com.galdara.screens

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.fragment.app.Fragment
import app.ads.AppState.INSTANCE as AppState
import app.camera.ui.PremiumFragment
import app.camera.ui.StreamFragment
import app.camera.ui.TutorialFragment
import app.camera.ui.VideoQualityFragment
import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.fragment.AboutFragment
import com.example.commoncodelibrary.fragment.FeedbackFragment
import com.example.commoncodelibrary.fragment.MoreAppsFragment
import com.example.commoncodelibrary.fragment.ShareFragment
import com.galdara.R
import com.galdara.service.BackGroundService
import com.galdara.service.WebSocketsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationDrawerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var nd: NavigationDrawer

    private fun launch(type: Int = 1) {
        nd = Robolectric.buildActivity(NavigationDrawer::class.java,
            Intent(app, NavigationDrawer::class.java).putExtra("connectiontype", type)).setup().get()
        idle(0)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A drawer tap after the 500 ms tap filter (wall clock) has passed. */
    private fun tap(id: Int) {
        Thread.sleep(510)
        idle(600)
        nd.onNavigationItemSelected(nd.binding.navView.menu.findItem(id))
        idle(0)
    }

    private fun back() {
        idle(600)
        nd.onBackPressedDispatcher.onBackPressed()
        idle(0)
    }

    private fun shown(): Fragment? = nd.supportFragmentManager.findFragmentById(R.id.fragmentlayout)

    private fun assertScreen(type: Class<*>, title: Int) {
        assertEquals(type, shown()?.javaClass)
        assertEquals(nd.getString(title), nd.title.toString())
    }

    @Test
    fun eachDrawerItemOpensItsScreenAndBackReturnsToTheStreamScreen() {
        launch()
        val items = listOf(
            Triple(R.id.nav_show_network_info, AboutFragment::class.java, R.string.network_info),
            Triple(R.id.nav_show_tutorial, TutorialFragment::class.java, R.string.tutorials_text),
            Triple(R.id.nav_go_premium, PremiumFragment::class.java, R.string.remove_ads),
            Triple(R.id.nav_show_more_apps, MoreAppsFragment::class.java, R.string.more_apps),
            Triple(R.id.nav_show_speed_test, FeedbackFragment::class.java, R.string.running_speed_test),
            Triple(R.id.nav_rate, ShareFragment::class.java, R.string.rate_this_app),
            Triple(R.id.nav_show_video_quality, VideoQualityFragment::class.java, R.string.stream_options))
        for ((item, screen, title) in items) {
            tap(item)
            assertScreen(screen, title)
            back()
            assertScreen(StreamFragment::class.java, R.string.pc_and_phone_to_same_wifi_network)
        }
        // video quality chosen again while shown goes home too, in this same activity
        tap(R.id.nav_show_video_quality)
        tap(R.id.nav_show_video_quality)
        assertScreen(StreamFragment::class.java, R.string.pc_and_phone_to_same_wifi_network)
        assertFalse(generateSequence { shadowOf(nd).nextStartedActivity }.any { it.component?.className == NavigationDrawer::class.java.name })
        // QR code / home from another screen returns home
        tap(R.id.nav_show_network_info)
        tap(R.id.nav_show_qr_code)
        assertScreen(StreamFragment::class.java, R.string.pc_and_phone_to_same_wifi_network)
    }

    @Test
    fun helpOpensTheForumPageAndCameraViewOrBackOnHomeLeavesToTheStartScreen() {
        launch()
        tap(R.id.nav_help)
        val web = shadowOf(nd).nextStartedActivity
        assertEquals(ActivityWebView::class.java.name, web.component?.className)
        assertEquals(nd.getString(R.string.forum), web.getStringExtra("title"))
        assertTrue(web.getStringExtra("links")!!.startsWith("https://"))

        tap(R.id.nav_camera_view)
        val start = shadowOf(nd).nextStartedActivity
        assertEquals(StartConnectionActivity::class.java.name, start.component?.className)
        assertEquals(2, start.getIntExtra("donotexit", 0))
        assertTrue(nd.isFinishing)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun theAdContainerFitsABannerAsWideAsTheScreen() {
        launch()
        // 320 dp wide: a 50 dp banner, 100 px on this screen, and 6 px more
        assertEquals(106, nd.binding.llAds.layoutParams.height)
    }

    @Test
    fun homeTitleFollowsTheMode() {
        launch(2)
        tap(R.id.nav_rate)
        tap(R.id.nav_show_qr_code)
        assertScreen(StreamFragment::class.java, R.string.phone_connects_to_your_hotspot)
    }

    @Test
    fun tapsWithin500msAreDropped() {
        launch()
        tap(R.id.nav_show_network_info)
        assertFalse(nd.onNavigationItemSelected(nd.binding.navView.menu.findItem(R.id.nav_show_tutorial)))
        idle(0)
        assertScreen(AboutFragment::class.java, R.string.network_info)
        tap(R.id.nav_show_tutorial)
        assertScreen(TutorialFragment::class.java, R.string.tutorials_text)
    }

    @Test
    fun backFromPremiumGoesWhereTheStoredFragmentSays() {
        launch()
        val routes = listOf(
            Triple(ShareFragment(), ShareFragment::class.java, R.string.rate_this_app),
            Triple(AboutFragment(), AboutFragment::class.java, R.string.network_info),
            Triple(TutorialFragment(), TutorialFragment::class.java, R.string.tutorials_text),
            Triple(VideoQualityFragment(), VideoQualityFragment::class.java, R.string.stream_options),
            Triple(StreamFragment(), StreamFragment::class.java, R.string.pc_and_phone_to_same_wifi_network))
        for ((stored, screen, title) in routes) {
            tap(R.id.nav_go_premium)
            AppState.setEnabled(true)
            AppState.setFragment(stored)
            back()
            assertScreen(screen, title)
            assertFalse(AppState.isEnabled())
        }
        // without the flag, back from premium goes home
        tap(R.id.nav_go_premium)
        back()
        assertScreen(StreamFragment::class.java, R.string.pc_and_phone_to_same_wifi_network)
    }

    @Test
    fun leavingTheScreenStopsTheServicesAndTheNetworkWatch() {
        val controller = Robolectric.buildActivity(NavigationDrawer::class.java,
            Intent(app, NavigationDrawer::class.java).putExtra("connectiontype", 1)).setup()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        assertFalse(shadowOf(cm).networkCallbacks.isEmpty())
        controller.pause().stop().destroy()
        idle(0)
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(stopped.containsAll(listOf(BackGroundService::class.java.name, WebSocketsService::class.java.name)))
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun upstreamBelow100KbpsCountsAsSlow() {
        launch()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val check = NavigationDrawer::class.java.getDeclaredMethod("checkInternetSpeed").apply { isAccessible = true }
        for ((kbps, slow) in listOf(80 to true, 150 to false, 99 to true, 100 to false)) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).setLinkUpstreamBandwidthKbps(kbps)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            NavigationDrawer.setSlowInternet(!slow)
            check.invoke(nd)
            for (i in 0 until 200) {
                if (NavigationDrawer.isSlowInternet() == slow) break
                Thread.sleep(10)
            }
            assertEquals("$kbps kbps", slow, NavigationDrawer.isSlowInternet())
        }
    }
}
