/*
 * Answers connectivity questions through ConnectivityManager and WifiManager: whether the active
 * network has validated internet, whether it runs over Wi-Fi, and whether the hotspot is on. The
 * two active-network checks share getActiveNetworkCapabilities, which yields null when no network
 * is active. Each caller turns that null into false.
 */
package com.example.commoncodelibrary.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager

object NetworkUtils {
    private fun getActiveNetworkCapabilities(context: Context): NetworkCapabilities? {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return null
        return connectivityManager.getNetworkCapabilities(network)
    }

    /**
     * Both capabilities are required, because INTERNET alone does not show that the system has
     * confirmed the connection works.
     */
    private fun isInternetValidated(capabilities: NetworkCapabilities): Boolean {
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Only INTERNET is requested, so matching networks need not be validated.
     */
    fun createInternetRequest(): NetworkRequest {
        return NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
    }

    fun isHotspotEnabled(context: Context): Boolean {
        return try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // isWifiApEnabled is reached by reflection; any failure or a non-Boolean result gives
            // false.
            val method = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
            method.isAccessible = true
            (method.invoke(wifiManager) as? Boolean) == true
        } catch (_: Exception) {
            false
        }
    }

    fun isWifiInternetAvailable(context: Context): Boolean {
        // The active network is checked regardless of transport, so validated mobile data also
        // gives true.
        val capabilities = getActiveNetworkCapabilities(context) ?: return false
        return isInternetValidated(capabilities)
    }

    fun isWifiConnected(context: Context): Boolean {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // With the Wi-Fi radio off, the answer is false without looking at the active network.
        if (!wm.isWifiEnabled) {
            return false
        }

        val capabilities = getActiveNetworkCapabilities(context)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
    }
}
