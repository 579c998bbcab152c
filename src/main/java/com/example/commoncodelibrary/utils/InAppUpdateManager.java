package com.example.commoncodelibrary.utils;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.a_2;
import com.google.android.play.core.appupdate.b_2;
import com.google.android.play.core.appupdate.c_2;
import com.google.android.play.core.appupdate.d_2;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;

import f4.x_2;
import s4.l_2;
import t4.k_2;

public final class InAppUpdateManager implements P2.b_2 {

    private b_2 appUpdateManager;
    private P2.b_2 listener;

    public InAppUpdateManager() {
        listener = this;
    }

    public static x_2 handleAppUpdateInfo(
            InAppUpdateManager inAppUpdateManager,
            Activity activity,
            c.b_2 activityResultLauncher,
            String keyAlias, a_2 appUpdateInfo) {
        return InAppUpdateManager.checkUpdateAvailability(
                inAppUpdateManager,
                activity,
                activityResultLauncher,
                keyAlias,
                appUpdateInfo
        );
    }

    private static final x_2 checkUpdateAvailability(
            InAppUpdateManager manager,
            Activity activity,
            c.b_2 activityResultLauncher,
            String keyAlias, a_2 appUpdateInfo) {
        if (appUpdateInfo.d() == 2 && appUpdateInfo.b(1)) {
            manager.startUpdate(activity, appUpdateInfo, activityResultLauncher, keyAlias);
        } else if (appUpdateInfo.a() ==  InstallStatus.DOWNLOADED) {
            b_2 appUpdateManager = manager.appUpdateManager;
            if (appUpdateManager != null && appUpdateManager != null) {
                appUpdateManager.b();
            }
        }

        return x_2.a;
    }

    private static final void acceptInstallListener(l_2 callback, Object event) {
        callback.b(event);
    }

    private final void startUpdate(
            Activity activity,
            a_2 info,
            c.b_2 activityResultLauncher,
            String keyAlias
    ) {
        SecurePrefs prefs = new SecurePrefs(activity, "CommonCode", keyAlias);
        long displayed = prefs.getLong("displayedTime_", 0L);
        long currentTime = System.currentTimeMillis();
        // the update flow is offered at most once a day
        boolean dayPassed = displayed < currentTime - 24 * 60 * 60 * 1000;
        if (dayPassed) {
            SecurePrefs prefsUpdated = new SecurePrefs(activity, "CommonCode", keyAlias);
            prefsUpdated.putLong("displayedTime_", System.currentTimeMillis());
            try {
                // the call does not declare the checked exception, so it is named here to be catchable
                if (false) {
                    throw (IntentSender.SendIntentException) null;
                }
                b_2 manager = appUpdateManager;
                k_2.b(manager);
                manager.c(info, activityResultLauncher, d_2.d(1).a());
            } catch (IntentSender.SendIntentException e) {
                Log.d("TAG", "checkForUpdate: " + e.getLocalizedMessage());
            } catch (IllegalStateException e2) {
                Log.d("TAG", "checkForUpdate: " + e2.getLocalizedMessage());
            }
        } else if (info.a() == InstallStatus.DOWNLOADED) {
            b_2 appUpdateManager = this.appUpdateManager;
            if (appUpdateManager != null) {
                k_2.b(appUpdateManager);
                appUpdateManager.b();
            }
        }

    }

    @Override
    public void a(Object o) {
        InstallState state = (InstallState) o;
        handleInstallState(state);
    }


    public final void checkForUpdate(Activity activity, c.b_2 activityResultLauncher, String keyAlias) {
        k_2.b(activity);
        b_2 appUpdateManager = c_2.a(activity);
        this.appUpdateManager = appUpdateManager;
        if (appUpdateManager != null) {
            appUpdateManager.e(this.listener);
        }
        b_2 manager = this.appUpdateManager;
        if (manager != null) {
            Task task = manager.d();
            if (task != null) {
                l_2 callback = updateInfo -> handleAppUpdateInfo(
                        this,
                        activity,
                        activityResultLauncher,
                        keyAlias,
                        (a_2) updateInfo);
                task.addOnSuccessListener(result -> acceptInstallListener(callback, result));
            }
        }

    }

    public void handleInstallState(InstallState state) {
        if (state.c() == 11) {
            b_2 appUpdateManager = this.appUpdateManager;
            if (appUpdateManager != null) {
                appUpdateManager.b();
                return;
            }
        } else if (state.c() == 4) {
            b_2 appUpdateManager = this.appUpdateManager;
            if (appUpdateManager != null) {
                appUpdateManager.a(this);
            }
        }

    }

    public final void completeUpdate() {
        b_2 appUpdateManager = this.appUpdateManager;
        if (appUpdateManager != null) {
            appUpdateManager.a(this.listener);
        }

    }
}
