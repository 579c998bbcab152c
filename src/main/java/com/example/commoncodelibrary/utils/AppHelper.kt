/*
 * Groups small Android helpers that share no state: moving plain SharedPreferences into
 * SecurePrefs, hiding the soft keyboard, checking for the Play Store, opening the tutorial screen,
 * and choosing an orientation from the tablet check. For migration, migrateSharedPreferences opens
 * the plain file and hands it to migrateEntries. migrateEntries copies each entry across and
 * deletes it from the plain file.
 */
package com.example.commoncodelibrary.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import android.view.inputmethod.InputMethodManager
import com.example.commoncodelibrary.activities.TutorialActivity
import com.example.commoncodelibrary.utils.ScreenUtils.INSTANCE as ScreenUtils

object AppHelper {
    /**
     * Only String, Int, Boolean, Long and Float values are moved; a value of any other type, such
     * as a string set, stays in the plain file untouched.
     */
    private fun migrateEntries(
        context: Context?,
        sharedPreferences: SharedPreferences,
        securedSharedPrefsName: String,
        keyAlias: String
    ) {
        val allEntries = sharedPreferences.all
        for ((key, value) in allEntries) {
            Log.d("map values", key)
            // A new SecurePrefs built from securedSharedPrefsName and keyAlias is created for
            // every entry.
            val secureSharedPreferences = SecurePrefs(context, securedSharedPrefsName, keyAlias)

            when (value) {
                is String -> {
                    secureSharedPreferences.putString(key, value)
                    // Each key is removed right after it is written. If a later entry throws, the
                    // entries already moved are gone from the plain file, and a later call only
                    // handles what is left.
                    sharedPreferences.edit().remove(key).apply()
                }
                is Int -> {
                    secureSharedPreferences.putInt(key, value)
                    sharedPreferences.edit().remove(key).apply()
                }
                is Boolean -> {
                    secureSharedPreferences.putBoolean(key, value)
                    sharedPreferences.edit().remove(key).apply()
                }
                is Long -> {
                    secureSharedPreferences.putLong(key, value)
                    sharedPreferences.edit().remove(key).apply()
                }
                is Float -> {
                    secureSharedPreferences.putFloat(key, value)
                    sharedPreferences.edit().remove(key).apply()
                }
            }
        }
    }

    fun hideKeyboard(activity: Activity) {
        val inputMethodManager =
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        // With no focused view there is no window token to pass, and the keyboard is left as it
        // is.
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun isPlayStoreInstalled(context: Context): Boolean {
        return try {
            val appInfo = context.packageManager.getApplicationInfo("com.android.vending", 0)
            // An installed but disabled Play Store counts as absent; a missing package throws
            // NameNotFoundException, which gives false.
            appInfo.enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun migrateSharedPreferences(
        context: Context,
        normalSharedPrefsName: String,
        securedSharedPrefsName: String,
        keyAlias: String
    ) {
        // Any exception, from opening the file or during migration, is logged and swallowed, so
        // callers get no signal of failure.
        try {
            val sharedPreferences =
                context.getSharedPreferences(normalSharedPrefsName, Context.MODE_PRIVATE)
            val allEntries = sharedPreferences.all
            // Retrieve all preferences
            if (allEntries.isEmpty().not()) {
                migrateEntries(
                    context,
                    sharedPreferences,
                    securedSharedPrefsName,
                    keyAlias
                )
            }
        } catch (e: Exception) {
            Log.d("TAG", "e: ${e.message}")
        }
    }
    fun openTutorial(context: Context,videoId: String) {
        val intent = Intent(context, TutorialActivity::class.java)
        // The video ID travels as the "VIDEO_ID" extra, so the receiving activity must read it
        // under the same key.
        intent.putExtra("VIDEO_ID", videoId)
        context.startActivity(intent)
    }

    /**
     * The result depends only on ScreenUtils.isTablet: portrait (1) for non-tablets, landscape (0) for tablets.
     */
    fun getScreenOrientation(context: Context): Int {
        return if (ScreenUtils.isTablet(context).not()) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }


}
