/*
 * Requests runtime permissions and turns the system result into one of three listener callbacks.
 * requestPermissions asks only for permissions not yet granted, under request code 1001, and
 * reports success at once when none remain. The caller's result handler must pass the system
 * result to onRequestPermissionsResult, which ignores every other request code. hasPermission
 * answers true without asking the system when PermissionHelper reports the permission as not
 * applicable.
 */
package com.example.commoncodelibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionHelper2 {
    public final static PermissionHelper2 INSTANCE = new PermissionHelper2();

    private PermissionHelper2() {
    }

    public boolean hasPermission(Context context, String permission) {
        if (!PermissionHelper.INSTANCE.isPermissionApplicable(permission))
            return true;
        else{
            int result = context.checkSelfPermission(permission);
            return result == PackageManager.PERMISSION_GRANTED;
        }


    }

    /**
     * grantResults must be at least as long as permissions, because both arrays are read at the
     * same index.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionEventListener permissionEventListener) {
        if (requestCode == 1001) {
            int length = permissions.length;
            // An interrupted request arrives with empty arrays: it was cancelled, nothing was granted.
            if (length == 0) {
                return;
            }

            // Scans in request order and stops at the first permission not granted, so exactly one
            // callback fires per non-empty result. For example, [CAMERA granted, RECORD_AUDIO
            // denied] calls onShowRationale or onPermissionDenied for RECORD_AUDIO only.
            for(int index = 0; index < length; ++index) {
                String permission = permissions[index];
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    permissionEventListener.onShowRationale(permission);
                    return;
                } else {
                    permissionEventListener.onPermissionDenied(permission);
                    return;
                }
            }

            permissionEventListener.onPermissionsGranted();
        }
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionEventListener permissionEventListener) {
        List<String> permissionsToRequest = new ArrayList<>();

        for(String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        // With nothing left to ask for, success is reported synchronously and no system dialog
        // appears.
        if (permissionsToRequest.isEmpty()) {
            permissionEventListener.onPermissionsGranted();
        } else {
            // 1001 must match the code that onRequestPermissionsResult checks, or results are
            // ignored.
            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[0]), 1001);
        }
    }

    public interface PermissionEventListener {

        void onShowRationale(String permission);

        void onPermissionDenied(String permission);

        void onPermissionsGranted();
    }
}
