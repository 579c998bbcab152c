/*
 * Opens system settings screens by starting intents from the given Context. Tethering tries three
 * screens in turn: the TetherSettings class, then Settings$TetherWifiSettingsActivity started as a
 * new-task launcher entry, then the top-level settings screen. An error from that last start
 * reaches the caller. openPlayStoreSettings and the older branch of openWifiSettings log and
 * swallow start failures. openAppDetails, openInternetSettings, openSoundSettings and the panel
 * branch of openWifiSettings let failures propagate.
 */
package com.example.commoncodelibrary.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class SettingsNavigator {
    public final static SettingsNavigator INSTANCE = new SettingsNavigator();

    private SettingsNavigator() {
    }


    /**
     * Only this intent sets FLAG_ACTIVITY_NEW_TASK, and the fallback to the general settings
     * screen has no catch of its own.
     */
    private final void openTetherSettingsFallback(Context context) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$TetherWifiSettingsActivity"));
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("TAG", "exception: " + e.getLocalizedMessage());
            context.startActivity(new Intent("android.settings.SETTINGS"));
        }

    }

    public final void openAppDetails(Context context) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package: URI selects the details page of the app that owns the given context.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    public final void openTetheringSettings(Context context) {
        Intent intent = new Intent();
        // An explicit component; any start failure, such as ActivityNotFoundException, falls
        // through to openTetherSettingsFallback.
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            openTetherSettingsFallback(context);
        }
    }

    public final void openInternetSettings(Context context) {
        // Chooses the connectivity panel when PermissionHelper.SdkLevel reports Android 10 or
        // later, otherwise the wireless settings screen; a start failure is not caught.
        Intent intent = PermissionHelper.SdkLevel.INSTANCE.isAndroid10OrLater() ? new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY") : new Intent("android.settings.WIRELESS_SETTINGS");

        context.startActivity(intent);

    }

    public final void openPlayStoreSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // Uri.fromParts targets the details page of the Play Store app package, not this app's
            // own page.
            intent.setData(Uri.fromParts("package", "com.android.vending", null));
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("TAG", "e: " + e.getLocalizedMessage());
        }


    }

    public final void openSoundSettings(Context context) {
        context.startActivity(new Intent("android.settings.SOUND_SETTINGS"));
    }

    public final void openWifiSettings(Context context) {
        if (PermissionHelper.SdkLevel.INSTANCE.isAndroid10OrLater()) {
            context.startActivity(new Intent("android.settings.panel.action.WIFI"));
        } else {
            try {
                context.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            } catch (Exception e) {
                Log.d("TAG", "exception: " + e.getLocalizedMessage());
            }
        }

    }

}
