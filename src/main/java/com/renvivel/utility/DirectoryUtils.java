package com.renvivel.utility;

import java.io.File;

public final class DirectoryUtils {
    private DirectoryUtils() {
    }

    /** Makes the directory and its parents if they are missing; true when it exists afterwards. */
    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }
}
