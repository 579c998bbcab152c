package app.listeners

/**
 * The process-wide listener kept in AppState (NavigationDrawer sets itself while it lives).
 * ConnectionHelper and NetworkCallbacks report Wi-Fi, hotspot and internet changes to it.
 */
interface AdStateListener {
    fun onHotspotStateChanged(isDeviceHotSpotOn: Boolean)
    fun onInternetStateChanged(isDeviceInternetOn: Boolean)
    fun onWifiStateChanged(isDeviceConnectedToWifi: Boolean)
}
