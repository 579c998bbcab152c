/*
 * Holds stateless helpers shared across the app: ad banner sizing, night mode and Do Not Disturb
 * checks, and the fixed lists behind the subscription and premium screens. Purchase state lives
 * only in AppState.prefs. isPremiumPurchased and isAdFreeAvailable read those flags, and
 * resetPurchaseFlags clears them. rotateStream and saveScreenSize write shared state that other
 * code reads later, namely StreamFragment.STATE and AppState. getLocalHotspotIp scans the device's
 * network interfaces for an address to show or serve on.
 */
package app.ads

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate

import app.ads.AppState.INSTANCE as AppState
import app.camera.ui.StreamFragment

import com.example.commoncodelibrary.model.PremiumFeatureIntroPojo
import com.example.commoncodelibrary.model.SubscriptionPojo
import com.google.android.gms.ads.AdSize
import com.galdara.R

import io.sentry.android.core.SentryLogcatAdapter

import java.net.NetworkInterface
import java.net.SocketException
import java.util.ArrayList
import java.util.Locale

object AppHelper {
    /**
     * Returns the pixel height of the adaptive anchored banner for the current orientation, sized
     * from the full display width in dp.
     */
    fun getAdBannerHeight(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        // Converts the width to dp and truncates it, e.g. 1080 px at density 2.75 gives 392.7,
        // which becomes 392.
        val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()

        val adSize =
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        // The size is computed in dp for the current orientation, so it is converted back to
        // pixels for this context before it is returned.
        return adSize.getHeightInPixels(context)
    }

    /**
     * True only when the app-wide default is explicitly MODE_NIGHT_YES. Follow-system, auto and
     * unset modes all give false, even if the device itself is dark.
     */
    fun isNightMode() =
        AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES


    /**
     * On API 28, true when the interruption filter is none or priority. Alarms-only, all others
     * and every other API level give false.
     */
    fun isDoNotDisturbOn(context: Context):Boolean {
        // Only checked on API 28
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val currentInterruptionFilter = notificationManager.currentInterruptionFilter
            val isNone = currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE
            val isPriority = currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
            return  isNone || isPriority
        }
        return false
    }

    fun getSubscriptionPlans(context: Context): ArrayList<SubscriptionPojo> {
        // Returns seven entries in a fixed order. Entry 0 has an empty title and description. The
        // free icon is used twice, and only the last three entries carry true.
        return arrayListOf<SubscriptionPojo>(
            SubscriptionPojo(
                R.drawable.free,
                "", "", false
            ),
            SubscriptionPojo(
                R.drawable.free,
                context.getString(R.string.remove_ads),
                context.getString(R.string.remove_ads_desc),
                false
            ),
            SubscriptionPojo(
                R.drawable.bronze,
                context.getString(R.string.overlap),
                context.getString(R.string.overlap_desc), false
            ),
            SubscriptionPojo(
                R.drawable.silver,
                context.getString(R.string.reverse_effect),
                context.getString(R.string.reverse_effect_desc), false
            ),
            SubscriptionPojo(
                R.drawable.gold,
                context.getString(R.string.start_streaming_option), context.getString(R.string.start_streaming_option_desc), true
            ),
            SubscriptionPojo(
                R.drawable.lifetime,
                context.getString(R.string.advanced_camera_options),
                context.getString(R.string.advanced_camera_options_desc), true
            ),
            SubscriptionPojo(
                R.drawable.platinum,
                context.getString(R.string.more_to_come_no_features),
                context.getString(R.string.more_to_come_no_features_desc), true
            )
        )
    }




    @Suppress("DEPRECATION")
    fun shareText(text: String?, subject: String?, title: String?, activity: Activity) {
        try {
            val sendIntent = Intent();
            sendIntent.action = Intent.ACTION_SEND;
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.type = "text/plain";
            activity.startActivity(Intent.createChooser(sendIntent, title));
        } catch (e: Exception) {
            Log.d("TAG", "Exception: ${e.localizedMessage}")
        }
    }

    /**
     * Stores the display height in AppState.screenHeight and the width in AppState.screenWidth.
     */
    fun saveScreenSize(context: Activity) {
        // Stores raw pixels from the current display metrics, so the values match the orientation
        // at the moment of the call.
        AppState.setScreenHeight(context.resources.displayMetrics.heightPixels)
        AppState.setScreenWidth(context.resources.displayMetrics.widthPixels)
    }


    @Suppress("DEPRECATION")
    fun getPremiumFeatures(context: Context): ArrayList<PremiumFeatureIntroPojo> {
        // Returns six rows in the same order and with the same title strings as entries 1 to 6 of
        // getSubscriptionPlans. The first three rows are tagged "free"/"premium", and the last
        // three are tagged "premium"/"premium".
        return arrayListOf<PremiumFeatureIntroPojo>(
            PremiumFeatureIntroPojo(
                context.getString(R.string.remove_ads),
                "free",
                "premium"
            ),
            PremiumFeatureIntroPojo(
                context.getString(R.string.overlap),
                "free",
                "premium"
            ),
            PremiumFeatureIntroPojo(
                context.getString(R.string.reverse_effect),
                "free",
                "premium"
            ),
            PremiumFeatureIntroPojo(
                context.getString(R.string.start_streaming_option),
                "premium",
                "premium"
            ),
            PremiumFeatureIntroPojo(
                context.getString(R.string.advanced_camera_options),
                "premium",
                "premium"
            ),
            PremiumFeatureIntroPojo(
                context.getString(R.string.more_to_come_no_features),
                "premium",
                "premium"
            ),
        )
    }

    /**
     * Always sets AppState.failed. AppState.isTablet picks whether rotation or rotationOffset is
     * stepped. A value outside 0..3 is left unchanged.
     */
    fun rotateStream() {
        // Set before the rotation check, whatever the device type or current value.
        AppState.isFailed = true

        // Steps the stored rotation back by one quarter turn (0 -> 3, 1 -> 0, ...)
        if (AppState.isTablet)
            // Example: rotation 2 becomes 1, and four calls bring any value in 0..3 back to where
            // it started.
            when (StreamFragment.STATE.rotation) {
                0 -> StreamFragment.STATE.rotation = 3
                1 -> StreamFragment.STATE.rotation = 0
                2 -> StreamFragment.STATE.rotation = 1
                3 -> StreamFragment.STATE.rotation = 2
            }
        else
            when (StreamFragment.STATE.rotationOffset) {
                0 -> StreamFragment.STATE.rotationOffset = 3
                1 -> StreamFragment.STATE.rotationOffset = 0
                2 -> StreamFragment.STATE.rotationOffset = 1
                3 -> StreamFragment.STATE.rotationOffset = 2
            }

    }


    fun isPremiumPurchased(): Boolean {
        // True if any of the three keys is true. A missing key counts as false, and checking stops
        // at the first true key.
        return AppState.prefs.getBoolean(
            "is_lifetime_purchase_available",
            false
        ) ||
                AppState.prefs.getBoolean(
                    "is_premium_monthly_avail", false
                ) ||
                AppState.prefs.getBoolean(
                    "is_premium_anually_avail", false
                )
    }

    /**
     * Writes false to five keys, among them require_password, which no purchase check here reads.
     * Afterwards isPremiumPurchased and isAdFreeAvailable both return false, and
     * recent_purchase_is_pause keeps its value.
     */
    fun resetPurchaseFlags() {
        val prefs = AppState.prefs
        prefs.putBoolean("is_premium_monthly_avail", false)
        prefs.putBoolean("is_premium_anually_avail", false)
        prefs.putBoolean("is_ad_free_service_available", false)
        prefs.putBoolean("is_lifetime_purchase_available", false)
        prefs.putBoolean("require_password", false)
    }

    fun allowBypassDnd(notificationChannel: NotificationChannel) {
        try {
            // Sets the bypass flag on the given channel object. A SecurityException is caught and
            // logged, not thrown to the caller.
            notificationChannel.setBypassDnd(true)

        } catch (e: SecurityException) {
            e.printStackTrace()
            SentryLogcatAdapter.d("TAG", "exception $Unit")
        }
    }

    fun getLocalHotspotIp(): String? {
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                val inetAddresses = networkInterface.inetAddresses

                // Only hotspot and Wi-Fi interfaces are searched
                if (networkInterface.displayName.lowercase(Locale.getDefault()).startsWith("ap") ||
                    networkInterface.displayName.lowercase(Locale.getDefault()).startsWith("wlan") ||
                    networkInterface.displayName.lowercase(Locale.getDefault()).startsWith("wigig") ||
                    networkInterface.displayName.lowercase(Locale.getDefault()).startsWith("softap")
                ) {
                    while (inetAddresses.hasMoreElements()) {
                        val inetAddress = inetAddresses.nextElement()
                        val hostAddress = inetAddress.hostAddress!!
                        if (hostAddress.contains("192"))
                            return hostAddress
                    }
                }

            }
        } catch (e: SocketException) {
            Log.d("TAG", "e: ${e.localizedMessage}")
        }
        return null
    }

    /**
     * Premium implies ad-free: either the ad-free flag or any of the three premium flags makes
     * this true.
     */
    fun isAdFreeAvailable()= AppState.prefs.getBoolean("is_ad_free_service_available", false) ||
            isPremiumPurchased()


    /**
     * Reads a single flag that defaults to false when absent, and nothing in this object sets it.
     */
    fun isPurchasePaused()= AppState.prefs.getBoolean("recent_purchase_is_pause",false)

}
