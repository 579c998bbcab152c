/*
 * Drives the Play in-app immediate update flow for an Activity. checkForUpdate must run first: it
 * creates the AppUpdateManager, registers this object for install-state events and requests the
 * update info. A successful result passes through handleAppUpdateInfo and checkUpdateAvailability,
 * which either start the flow or complete a downloaded install. startUpdate offers the flow only
 * when the last offer is more than a day old; that offer time is stored in SecurePrefs, encrypted
 * under the caller's key alias. Until checkForUpdate has set the manager, handleInstallState and
 * completeUpdate do nothing.
 */
package com.example.commoncodelibrary.utils;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class InAppUpdateManager implements InstallStateUpdatedListener {

    /**
     * Null until checkForUpdate runs; each later call replaces it with the factory's new result.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Holds this same object, so registerListener(listener) and unregisterListener(this) refer to
     * one registration.
     */
    private InstallStateUpdatedListener listener;

    public InAppUpdateManager() {
        listener = this;
    }

    /**
     * Called by the update-info callback in checkForUpdate; it forwards all arguments unchanged
     * and returns Unit so it fits a Kotlin Function1.
     */
    public static Unit handleAppUpdateInfo(
            InAppUpdateManager inAppUpdateManager,
            Activity activity,
            ActivityResultLauncher<IntentSenderRequest> activityResultLauncher,
            String keyAlias, AppUpdateInfo appUpdateInfo) {
        return InAppUpdateManager.checkUpdateAvailability(
                inAppUpdateManager,
                activity,
                activityResultLauncher,
                keyAlias,
                appUpdateInfo
        );
    }

    /**
     * An available update that allows the IMMEDIATE type goes to startUpdate. Otherwise, a
     * DOWNLOADED status finishes the install on the manager, and any other state does nothing.
     */
    private static final Unit checkUpdateAvailability(
            InAppUpdateManager manager,
            Activity activity,
            ActivityResultLauncher<IntentSenderRequest> activityResultLauncher,
            String keyAlias, AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            manager.startUpdate(activity, appUpdateInfo, activityResultLauncher, keyAlias);
        } else if (appUpdateInfo.installStatus() ==  InstallStatus.DOWNLOADED) {
            AppUpdateManager appUpdateManager = manager.appUpdateManager;
            if (appUpdateManager != null) {
                appUpdateManager.completeUpdate();
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * Bridges the Task success listener to the Kotlin callback, passing the result through as an
     * Object.
     */
    private static final void invokeCallback(Function1<Object, Unit> callback, Object event) {
        callback.invoke(event);
    }

    /**
     * Receives only info for an available update that allows IMMEDIATE, because
     * checkUpdateAvailability filters everything else out.
     */
    private final void startUpdate(
            Activity activity,
            AppUpdateInfo info,
            ActivityResultLauncher<IntentSenderRequest> activityResultLauncher,
            String keyAlias
    ) {
        SecurePrefs prefs = new SecurePrefs(activity, "CommonCode", keyAlias);
        // A missing key yields 0, which is older than any cutoff, so the first check always offers
        // the update.
        long displayed = prefs.getLong("displayedTime_", 0L);
        long currentTime = System.currentTimeMillis();
        // the update flow is offered at most once a day
        boolean dayPassed = displayed < currentTime - 24 * 60 * 60 * 1000;
        // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int. For example, an offer one hour
        // ago leaves displayed at now - 3,600,000, which is not below now - 86,400,000, so no flow
        // starts.
        if (dayPassed) {
            SecurePrefs prefsUpdated = new SecurePrefs(activity, "CommonCode", keyAlias);
            prefsUpdated.putLong("displayedTime_", System.currentTimeMillis());
            try {
                // the call does not declare the checked exception, so it is named here to be catchable
                if (false) {
                    throw (IntentSender.SendIntentException) null;
                }
                AppUpdateManager manager = appUpdateManager;
                // Throws NullPointerException, which neither catch handles, if the manager is
                // unset; checkForUpdate assigns it before requesting the info that leads here.
                Objects.requireNonNull(manager);
                // The flow runs through the caller's ActivityResultLauncher, so its result goes to
                // whoever registered that launcher.
                manager.startUpdateFlowForResult(info, activityResultLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
            } catch (IntentSender.SendIntentException e) {
                Log.d("TAG", "checkForUpdate: " + e.getLocalizedMessage());
            } catch (IllegalStateException e2) {
                Log.d("TAG", "checkForUpdate: " + e2.getLocalizedMessage());
            }
        } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
            // Within a day of the last offer, a DOWNLOADED status still completes the install.
            AppUpdateManager appUpdateManager = this.appUpdateManager;
            if (appUpdateManager != null) {
                Objects.requireNonNull(appUpdateManager);
                appUpdateManager.completeUpdate();
            }
        }

    }

    @Override
    public void onStateUpdate(InstallState state) {
        handleInstallState(state);
    }


    /**
     * keyAlias names the master key that encrypts the offer timestamp. The listener is registered
     * before the info is requested, so install events arrive even if the lookup fails. Each call
     * registers again on the new manager.
     */
    public final void checkForUpdate(Activity activity, ActivityResultLauncher<IntentSenderRequest> activityResultLauncher, String keyAlias) {
        Objects.requireNonNull(activity);
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        this.appUpdateManager = appUpdateManager;
        if (appUpdateManager != null) {
            appUpdateManager.registerListener(this.listener);
        }
        AppUpdateManager manager = this.appUpdateManager;
        if (manager != null) {
            Task<AppUpdateInfo> task = manager.getAppUpdateInfo();
            if (task != null) {
                // Only a success listener is attached, so a failed info lookup triggers no
                // callback here.
                Function1<Object, Unit> callback = updateInfo -> handleAppUpdateInfo(
                        this,
                        activity,
                        activityResultLauncher,
                        keyAlias,
                        (AppUpdateInfo) updateInfo);
                task.addOnSuccessListener(result -> invokeCallback(callback, result));
            }
        }

    }

    /**
     * DOWNLOADED asks the manager to install the update and returns. INSTALLED unregisters this
     * listener, which ends install-state events. Other statuses, or an unset manager, change
     * nothing.
     */
    public void handleInstallState(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            AppUpdateManager appUpdateManager = this.appUpdateManager;
            if (appUpdateManager != null) {
                appUpdateManager.completeUpdate();
                return;
            }
        } else if (state.installStatus() == InstallStatus.INSTALLED) {
            AppUpdateManager appUpdateManager = this.appUpdateManager;
            if (appUpdateManager != null) {
                appUpdateManager.unregisterListener(this);
            }
        }

    }

    /**
     * Only unregisters the install-state listener; installing a downloaded update happens in
     * handleInstallState and checkUpdateAvailability.
     */
    public final void completeUpdate() {
        AppUpdateManager appUpdateManager = this.appUpdateManager;
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(this.listener);
        }

    }
}
