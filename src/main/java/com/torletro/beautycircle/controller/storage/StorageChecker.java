package com.torletro.beautycircle.controller.storage;

import android.os.Environment;

/**
 * Whether the shared storage that posts and messages save their media to can be written.
 */
public final class StorageChecker {

    private StorageChecker() {
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
