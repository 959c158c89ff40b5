/*
 * Resizes a bitmap by one factor on both sides, with filtering. equals, hashCode and the disk
 * cache key all derive from the factor, so Glide caches each scale separately.
 */
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Resizes the image by a factor: 0.75 gives three quarters of each side.
 */
public class ScaleTransformation extends BitmapTransformation {

    private static final String ID = "com.pf.common.glide.transformation.ScaleTransformation";

    private final double scale;

    public ScaleTransformation(double scale) {
        this.scale = scale;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Example: 200 by 100 at 0.75 gives 150 by 75; each side is kept at least 1 pixel, so a
        // tiny factor never asks for a zero-sized bitmap.
        int w = Math.max(1, (int) Math.round(toTransform.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(toTransform.getHeight() * scale));
        return Bitmap.createScaledBitmap(toTransform, w, h, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScaleTransformation && ((ScaleTransformation) o).scale == scale;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + 31 * Double.valueOf(scale).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The factor enters the key as the text that string concatenation gives for a double.
        messageDigest.update((ID + scale).getBytes(CHARSET));
    }
}
