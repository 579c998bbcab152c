package connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import app.ads.AppState.INSTANCE as AppState
import com.example.commoncodelibrary.utils.NetworkUtils

/**
 * Registered by NavigationDrawer for WIFI_AP_STATE_CHANGED (hotspot mode) or WIFI_STATE_CHANGED
 * (Wi-Fi mode). Reports the current state to the listener held in AppState.
 */
class ConnectionHelper : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val listener = AppState.networkListener ?: return
        when (intent.action) {
            "android.net.wifi.WIFI_AP_STATE_CHANGED" ->
                listener.onHotspotStateChanged(NetworkUtils.isHotspotEnabled(context))
            WifiManager.WIFI_STATE_CHANGED_ACTION ->
                listener.onWifiStateChanged(NetworkUtils.isWifiConnected(context))
        }
    }
}
