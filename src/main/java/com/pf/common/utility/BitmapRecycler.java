package com.pf.common.utility;

import android.graphics.Bitmap;

/**
 * Frees a bitmap's pixels once the caller is done with it.
 */
public final class BitmapRecycler {

    private BitmapRecycler() {}

    /**
     * A null or already recycled bitmap is left alone.
     */
    public static void recycle(Bitmap bitmap) {
        if (Bitmaps.isUsable(bitmap)) {
            bitmap.recycle();
        }
    }
}
