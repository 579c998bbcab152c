package connectivity

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import app.ads.AppState.INSTANCE as AppState

/**
 * Internet state for NavigationDrawer: a network with internet appearing or being lost is
 * reported to the listener held in AppState, on the main thread (the system calls back on its
 * own thread, and the listener touches views and fragments).
 */
object NetworkCallbacks {
    fun create(): ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        private val handler = Handler(Looper.getMainLooper())

        override fun onAvailable(network: Network) = report(true)

        override fun onLost(network: Network) = report(false)

        private fun report(isOn: Boolean) {
            handler.post { AppState.networkListener?.onInternetStateChanged(isOn) }
        }
    }
}
