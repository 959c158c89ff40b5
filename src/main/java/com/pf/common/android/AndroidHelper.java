package com.pf.common.android;

import android.os.Build;

import com.pf.common.PfCommon;

import java.io.File;

/**
 * Facts about the platform the app runs on and where it keeps its files.
 */
public final class AndroidHelper {

    private AndroidHelper() {
    }

    /**
     * Before Jelly Bean a PRAGMA statement sent through rawQuery fails, so database tuning is left
     * out there.
     */
    public static boolean shouldSkipPragmas() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * The folder that holds the app's shared preference files.
     */
    public static File getSharedPrefsDir() {
        String dataDir = PfCommon.getContext().getApplicationInfo().dataDir;
        return dataDir == null ? null : new File(dataDir, "shared_prefs");
    }

    /**
     * The shared preference files of the app; null when the folder can't be read.
     */
    public static File[] listSharedPrefsFiles() {
        File dir = getSharedPrefsDir();
        return dir == null ? null : dir.listFiles();
    }
}
