package com.torletro.beautycircle.controller.storage;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Whether the shared storage that posts and messages save their media to can be written.
 */
public final class StorageChecker {

    private StorageChecker() {
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether a copy of the file fits in the shared storage; when it doesn't, onFail (if given)
     * runs.
     */
    public static boolean check(Activity activity, String filePath, Runnable onFail) {
        boolean fits = isSdCardAvailable();
        if (fits && filePath != null) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            fits = stat.getAvailableBytes() >= new File(filePath).length();
        }
        if (!fits && onFail != null) {
            onFail.run();
        }
        return fits;
    }
}
