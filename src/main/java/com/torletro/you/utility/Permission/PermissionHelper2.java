/*
 * Static helpers that check and request runtime permissions through the app's own activity base
 * classes, and build a dialog that offers to open the app's settings. Checks return true below
 * Android 6.0 and otherwise ask checkSelfPermission. Requests are handed, with the callback, to
 * the activity's requestPermission. Any other activity type gets an IllegalArgumentException.
 */
package com.torletro.you.utility.Permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torletro.you.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.BaseFragmentActivity;
import com.pf.common.permission.PermissionRequest;

public class PermissionHelper2 {

    /**
     * checkSelfPermission needs API 23, and the early return below keeps older devices from
     * reaching it.
     */
    @SuppressLint("NewApi")
    public static boolean checkPermission(Permission permission, Activity currentActivity) {
        // Runtime permissions do not exist before Android 6.0
        if (isBelowMarshmallow()) { return true; }

        // Pre-M devices return before this type check, so on them any Activity type passes.
        if (currentActivity instanceof BaseActivity || currentActivity instanceof BaseFragmentActivity) {
            return currentActivity.checkSelfPermission(permission.getManifestName()) == PackageManager.PERMISSION_GRANTED;
        } else {
            throw new IllegalArgumentException("wrong type of currentActivity:" + currentActivity.getClass().getName());
        }
    }

    public static void requestPermission(Permission permission, PermissionCallback callback, Activity currentActivity) {
        if (currentActivity instanceof BaseActivity) {
            ((BaseActivity) currentActivity).requestPermission(permission, callback);
        } else if (currentActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) currentActivity).requestPermission(permission, callback);
        } else {
            throw new IllegalArgumentException("wrong type of currentActivity:" + currentActivity.getClass().getName());
        }
    }

    private static boolean isBelowMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * hint is a string resource ID, and the builder comes back unbuilt for the caller to finish.
     */
    public static PermissionRequest.Builder createSettingsDialog(Activity activity, int hint) {
        return PermissionRequest.newRequest(activity)
                .setHint(activity.getString(hint))
                .setGoToSettingsText(activity.getString(R.string.u_button_go_to_app_setting))
                .setLeaveText(activity.getString(R.string.u_button_go_to_leave));
    }
}
