/*
 * A SizedCache of bitmaps that weighs each entry by the bitmap's memory in kilobytes, rounded up,
 * so the constructor's limit is in the same unit. getIfNotRecycled removes an entry whose bitmap
 * was recycled and only then looks the key up again.
 */
package com.pf.common.cache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

public class BitmapCache<K> extends SizedCache<K, Bitmap> {

    public BitmapCache(int sizeLimitKb) {
        this(sizeLimitKb, "BitmapCache");
    }

    public BitmapCache(int sizeLimitKb, String tag) {
        super(sizeLimitKb, tag);
    }

    @TargetApi(19)
    @Override
    protected int sizeOf(K key, Bitmap v) {
        return computeSizeKb(key, v);
    }

    public synchronized Bitmap getIfNotRecycled(K key) {

        Bitmap cachedBitmap = get(key);

        if(cachedBitmap != null && cachedBitmap.isRecycled()) {

            // The entry is removed first so the second lookup cannot return this same recycled
            // bitmap.
            remove(key);
            return get(key);

        } else {
            return cachedBitmap;
        }
    }

    /**
     * Compute the size of a cache entry in kilobytes.
     */
    @TargetApi(19)
    protected int computeSizeKb(K key, Bitmap value) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Rounds up, e.g. 1025 bytes gives (1025 + 1023) / 1024 = 2 KB, while exactly 1024
            // bytes gives 1.
            return (value.getAllocationByteCount() + 1023) / 1024;  // In case of fractional kilobytes.
        } else {
            return (value.getByteCount() + 1023) / 1024;  // In case of fractional kilobytes.
        }
    }
}
