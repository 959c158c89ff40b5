/*
 * Crops a bitmap to a pixel rectangle, first intersecting the rectangle with the image bounds. The
 * rectangle is copied when built, and equals, hashCode and the disk cache key all derive from it.
 */
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Crops the image to a rectangle given in its pixels (clipped to the image).
 */
public class RectTransformation extends BitmapTransformation {

    private static final String ID = "com.pf.common.glide.transformation.RectTransformation";

    private final Rect rect;

    public RectTransformation(Rect rect) {
        // Copied so that later changes to the caller's Rect do not affect the output or the cache
        // keys.
        this.rect = new Rect(rect);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // A copy is intersected because intersect changes the rectangle it is called on, and the
        // stored one must stay as given.
        Rect r = new Rect(rect);
        // Example: (150, 0, 300, 50) on a 200 by 100 image becomes (150, 0, 200, 50); a rectangle
        // wholly outside the image returns the source uncropped.
        if (!r.intersect(0, 0, toTransform.getWidth(), toTransform.getHeight()) || r.isEmpty()) {
            return toTransform;
        }
        return Bitmap.createBitmap(toTransform, r.left, r.top, r.width(), r.height());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RectTransformation && ((RectTransformation) o).rect.equals(rect);
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + 31 * rect.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key uses the rectangle's flattened text form.
        messageDigest.update((ID + rect.flattenToString()).getBytes(CHARSET));
    }
}
