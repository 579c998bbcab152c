package com.galdara.connectivity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import app.ads.AppState.INSTANCE as AppState
import com.galdara.screens.NavigationDrawer
import com.galdara.service.BackGroundService
import com.galdara.service.WebSocketsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityWatchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun launch(type: Int): ActivityController<NavigationDrawer> {
        val c = Robolectric.buildActivity(NavigationDrawer::class.java,
            Intent(app, NavigationDrawer::class.java).putExtra("connectiontype", type)).setup()
        idle()
        assertSame(c.get(), AppState.networkListener)
        while (shadowOf(app).nextStoppedService != null) { }
        return c
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun assertServicesStopped() {
        assertEquals(BackGroundService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertEquals(WebSocketsService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertFalse(AppState.isChecked())
    }

    private fun wifiConnected() {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun wifiLossStopsTheStreamingServices() {
        launch(1)
        wifiConnected()
        AppState.setChecked(true)
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))
        idle()
        assertNull(shadowOf(app).nextStoppedService)
        assertTrue(AppState.isChecked())

        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setWifiEnabled(false)
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))
        idle()
        assertServicesStopped()
    }

    @Test
    fun hotspotOffStopsTheStreamingServices() {
        launch(2)
        AppState.setChecked(true)
        app.sendBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"))
        idle()
        assertServicesStopped()
    }

    @Test
    fun internetLossStopsTheServicesOnlyInQrMode() {
        val wifiMode = launch(1)
        shadowOf(cm).networkCallbacks.single().onLost(cm.activeNetwork!!)
        idle()
        assertNull(shadowOf(app).nextStoppedService)
        wifiMode.pause().stop().destroy()
        while (shadowOf(app).nextStoppedService != null) { }

        launch(3)
        shadowOf(cm).networkCallbacks.single().onLost(cm.activeNetwork!!)
        idle()
        assertServicesStopped()
    }

    @Test
    fun destroyStopsTheServicesAndUnregistersTheWatchers() {
        val c = launch(1)
        c.pause().stop().destroy()
        idle()
        assertServicesStopped()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertNull(AppState.networkListener)
    }
}
