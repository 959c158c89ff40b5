/*
 * Crops a bitmap to a rectangle given as fractions of its width and height, turning each edge into
 * a clamped pixel position and cutting that subset. The rectangle is copied when built, and
 * equals, hashCode and the disk cache key all derive from it, so Glide's caches tell crops apart.
 */
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Crops the image to a rectangle given as fractions of its size: left 0.1 and right 0.9 keep the
 * middle eight tenths of the width.
 */
public class RectFTransformation extends BitmapTransformation {

    private static final String ID = "com.pf.common.glide.transformation.RectFTransformation";

    private final RectF proportion;

    public RectFTransformation(RectF proportion) {
        // Copied so that later changes to the caller's RectF cannot alter this transformation's
        // output or its cache keys.
        this.proportion = new RectF(proportion);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        // Each edge is rounded to pixels and clamped to 0 through the size: on a 200-pixel-wide
        // image, left 0.1 and right 0.9 give 20 and 180, a crop 160 wide, and a fraction above 1
        // stops at 200.
        int left = clamp(Math.round(proportion.left * w), w);
        int top = clamp(Math.round(proportion.top * h), h);
        int right = clamp(Math.round(proportion.right * w), w);
        int bottom = clamp(Math.round(proportion.bottom * h), h);
        // When the clamped rectangle is empty or inverted, the source is returned uncropped.
        if (right <= left || bottom <= top) {
            return toTransform;
        }
        return Bitmap.createBitmap(toTransform, left, top, right - left, bottom - top);
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(max, v));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RectFTransformation && ((RectFTransformation) o).proportion.equals(proportion);
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + 31 * proportion.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key uses the rectangle's short text form.
        messageDigest.update((ID + proportion.toShortString()).getBytes(CHARSET));
    }
}
