package com.pf.common.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.google.common.hash.Hashing;
import com.pf.common.base.AppCharsets;
import com.pf.common.utility.FileUtils2;

import java.io.File;
import java.io.IOException;

/**
 * Images kept on the device under a key (a server URL or path), so that a file the app has just
 * uploaded is shown from the device instead of being fetched again.
 */
public final class GlideUtils {

    private static final String CACHE_FOLDER = "pf_image_cache";

    private GlideUtils() {
    }

    /**
     * Keeps a copy of the local image under the key.
     */
    public static void setCache(Context context, String key, String localPath) throws IOException {
        FileUtils2.copyFile(new File(localPath), fileFor(context, key));
    }

    /**
     * The image kept under the key; null when there is none.
     */
    public static File getCacheFile(Context context, String key) {
        File file = fileFor(context, key);
        return file.isFile() ? file : null;
    }

    /**
     * Loads the image at the URL into Glide's caches, so that showing it later is quick.
     */
    public static void preload(Context context, String url) {
        Glide.with(context).load(url).preload();
    }

    private static File fileFor(Context context, String key) {
        String name = Hashing.sha256().hashString(key, AppCharsets.UTF_8).toString();
        return new File(new File(context.getCacheDir(), CACHE_FOLDER), name);
    }
}
