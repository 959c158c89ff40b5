/*
 * Asks for one runtime permission at a time and reports the answer to a callback: an already
 * granted permission calls onGranted at once, and any other callback is stored under the
 * permission's flag until the result arrives.
 */
package com.torletro.you;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import android.support.v4.app.FragmentActivity;

import com.torletro.you.utility.Permission.Permission;
import com.torletro.you.utility.Permission.PermissionCallback;

/**
 * Base of the chat module's screens: asks for a runtime permission and tells the callback the
 * user's answer (see PermissionHelper2).
 */
public class BaseFragmentActivity extends FragmentActivity {
    private final SparseArray<PermissionCallback> permissionCallbacks = new SparseArray<>();

    public void requestPermission(Permission permission, PermissionCallback callback) {
        if (checkSelfPermission(permission.getManifestName()) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
            return;
        }
        // The flag is also the request code, so a repeat request with the same flag replaces the
        // earlier callback.
        permissionCallbacks.put(permission.getFlag(), callback);
        requestPermissions(new String[]{permission.getManifestName()}, permission.getFlag());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback callback = permissionCallbacks.get(requestCode);
        // Removed before the callback runs, so each stored callback is called at most once; an
        // unknown code finds none.
        permissionCallbacks.remove(requestCode);
        if (callback == null) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
