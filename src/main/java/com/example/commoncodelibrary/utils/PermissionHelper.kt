/*
 * Reports SDK-level facts: which API level the device runs, whether the app runs in a profile
 * user, and whether a given permission applies on this device. SdkLevel holds the threshold checks
 * that the other two methods use.
 */
package com.example.commoncodelibrary.utils

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.UserManager

object PermissionHelper {

    object SdkLevel {
        fun isAndroid10OrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        fun isAndroid12OrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        fun isAndroid13OrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        fun isAndroid14OrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        fun isAndroid15OrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
    }

    /**
     * Below API 35 this always returns false without asking UserManager.
     */
    fun isUserProfile(context: Context): Boolean =
        if (SdkLevel.isAndroid15OrLater()) {
            val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
            userManager.isProfile
        } else false

    /**
     * Listed permissions apply only from the API level checked for them; for example,
     * POST_NOTIFICATIONS on API 32 gives false. Any unlisted permission gives true.
     */
    fun isPermissionApplicable(permission: String): Boolean = when (permission) {
        Manifest.permission.POST_NOTIFICATIONS -> SdkLevel.isAndroid13OrLater()
        Manifest.permission.NEARBY_WIFI_DEVICES -> SdkLevel.isAndroid13OrLater()
        Manifest.permission.BLUETOOTH_SCAN -> SdkLevel.isAndroid12OrLater()
        Manifest.permission.SCHEDULE_EXACT_ALARM -> SdkLevel.isAndroid12OrLater()
        else -> true
    }
}
