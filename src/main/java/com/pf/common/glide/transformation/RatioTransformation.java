/*
 * Draws the whole source, scaled by the ratio and centred, into a cleared bitmap from Glide's pool
 * that has the source's own size. equals, hashCode and the disk cache key all derive from the
 * ratio, so cached results of different ratios stay apart.
 */
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Shows the image smaller within its own size: at 0.75 it takes three quarters of each side,
 * centred, with a transparent margin around it.
 */
public class RatioTransformation extends BitmapTransformation {

    private static final String ID = "com.pf.common.glide.transformation.RatioTransformation";

    private final double ratio;

    public RatioTransformation(double ratio) {
        this.ratio = ratio;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        // Example: a 200 by 100 image at 0.75 is drawn 150 by 75; each side is kept at least 1
        // pixel.
        int dw = Math.max(1, (int) Math.round(w * ratio));
        int dh = Math.max(1, (int) Math.round(h * ratio));
        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        // A pooled bitmap may still hold an earlier image, so it is cleared to transparent before
        // drawing.
        result.eraseColor(0);
        // For the 200 by 100 example this gives left 25 and top 12, as the halving truncates,
        // leaving 13 pixels of margin at the bottom. A ratio above 1 gives negative offsets, and
        // the drawing is clipped at the edges.
        int left = (w - dw) / 2;
        int top = (h - dh) / 2;
        // A null source rectangle takes the whole bitmap and stretches it into the destination;
        // the filter flag smooths the scaling.
        new Canvas(result).drawBitmap(toTransform, null, new Rect(left, top, left + dw, top + dh),
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RatioTransformation && ((RatioTransformation) o).ratio == ratio;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + 31 * Double.valueOf(ratio).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The ratio enters the key as the text that string concatenation gives for a double.
        messageDigest.update((ID + ratio).getBytes(CHARSET));
    }
}
