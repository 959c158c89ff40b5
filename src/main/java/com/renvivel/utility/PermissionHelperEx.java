package com.renvivel.utility;

import android.Manifest;
import android.app.Activity;

import com.pf.common.permission.PermissionRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;

import java.util.Arrays;
import java.util.List;

/**
 * The permission requests of the social pages: a request whose prompt explains why the
 * permission is needed, and the storage permissions that saving and uploading photos need.
 */
public final class PermissionHelperEx {
    private PermissionHelperEx() {
    }

    public static List<String> getStoragePermissions() {
        return Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A request for the activity whose prompt shows the given text; the caller sets the permissions. */
    public static PermissionRequest.Builder newRequestBuilder(Activity activity, int hintRes) {
        return PermissionHelper.buildPermissionDialog(activity, hintRes);
    }

    /** A request for the storage permissions, whose prompt shows the given text. */
    public static PermissionRequest.Builder newStorageRequest(Activity activity, int hintRes) {
        return newRequestBuilder(activity, hintRes).setPermissions(getStoragePermissions());
    }
}
