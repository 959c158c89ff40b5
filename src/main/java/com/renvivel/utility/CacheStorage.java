package com.renvivel.utility;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;

/**
 * Texts kept by name in a file of the app's cache folder: the external one (external true) or the
 * app's own.
 */
public final class CacheStorage {

    private CacheStorage() {
    }

    private static File fileOf(boolean external, String name) {
        File dir = external ? PfCommon.getContext().getExternalCacheDir() : PfCommon.getContext().getCacheDir();
        return new File(dir, name);
    }

    /** The text kept under the name, or null when none is kept (or it cannot be read). */
    public static String read(boolean external, String name) {
        File file = fileOf(external, name);
        if (!file.exists()) {
            return null;
        }
        try {
            return Files.asCharSource(file, Charsets.UTF_8).read();
        } catch (IOException e) {
            Log.e("CacheStorage", "read " + name, e);
            return null;
        }
    }

    /** Keeps the text under the name, in place of what was kept before. */
    public static void write(boolean external, String text, String name) {
        try {
            Files.asCharSink(fileOf(external, name), Charsets.UTF_8).write(text);
        } catch (IOException e) {
            Log.e("CacheStorage", "write " + name, e);
        }
    }
}
