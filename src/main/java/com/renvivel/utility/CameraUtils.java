package com.renvivel.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class CameraUtils {
    private CameraUtils() {
    }

    /** A new file path in the app's pictures folder for the camera app to save a shot at. */
    public static String createCaptureFilePath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        DirectoryUtils.ensureDirectory(dir.getPath());
        return new File(dir, "capture_" + System.currentTimeMillis() + ".jpg").getPath();
    }
}
