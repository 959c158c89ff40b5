/*
 * Shrinks a bitmap, blurs its pixels in an int array, and writes them into a bitmap taken from
 * Glide's pool. transform scales the source, copies its pixels out, calls boxBlur three times and
 * copies the result back. equals, hashCode and updateDiskCacheKey all depend on both sampling and
 * radius, so Glide's memory and disk caches keep results of different settings apart.
 */
package com.pf.common.glide.transformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Blurs the image: it is scaled down by the sample factor (0.1 keeps a tenth of each side), then
 * blurred with a box of the given radius, run three times, which comes close to a gaussian blur.
 */
public class BlurTransformation extends BitmapTransformation {

    /**
     * Mixed into the hash and the disk cache key, so these keys differ from other transformations
     * built on the same numbers.
     */
    private static final String ID = "com.pf.common.glide.transformation.BlurTransformation";

    private final float sampling;
    private final int radius;

    public BlurTransformation(Context context, float sampling, int radius) {
        this.sampling = sampling;
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Each side is rounded and kept at least 1 pixel: a 1000 by 600 image at 0.1 gives 100 by
        // 60, and a 5-pixel side at 0.05 gives 1 rather than 0. The result stays at this reduced
        // size.
        int width = Math.max(1, Math.round(toTransform.getWidth() * sampling));
        int height = Math.max(1, Math.round(toTransform.getHeight() * sampling));
        // createScaledBitmap can hand back the source itself when the size is unchanged, which is
        // why the recycle below checks identity first.
        Bitmap small = Bitmap.createScaledBitmap(toTransform, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, width, height, radius);
        }
        // A pooled bitmap may hold old pixels, but setPixels overwrites all of them here.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        if (small != toTransform) {
            small.recycle();
        }
        return result;
    }

    /**
     * One horizontal and one vertical pass of a box blur over the ARGB pixels, in place.
     */
    static void boxBlur(int[] pixels, int width, int height, int radius) {
        // A radius below 1 leaves the pixels unchanged.
        if (radius < 1) {
            return;
        }
        // One scratch buffer, long enough for a row or a column, serves every line of both passes.
        int[] line = new int[Math.max(width, height)];
        for (int y = 0; y < height; y++) {
            // Rows start at y times width and step by 1; columns below start at x and step by
            // width.
            blurLine(pixels, y * width, 1, width, radius, line);
        }
        for (int x = 0; x < width; x++) {
            blurLine(pixels, x, width, height, radius, line);
        }
    }

    private static void blurLine(int[] pixels, int start, int step, int length, int radius, int[] line) {
        // The line is copied out first because averages are written back into pixels while later
        // positions still need the original neighbours.
        for (int i = 0; i < length; i++) {
            line[i] = pixels[start + i * step];
        }
        for (int i = 0; i < length; i++) {
            int a = 0, r = 0, g = 0, b = 0, count = 0;
            // The window is clipped at both ends, so edge pixels average fewer samples: with
            // radius 2, position 0 averages positions 0 to 2, a count of 3 rather than 5.
            for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                int c = line[k];
                // Alpha uses an unsigned shift so that alpha above 127 does not come out negative.
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
                count++;
            }
            // Each channel's average is truncated by integer division and stays within 0 to 255,
            // so the shifted channels do not overlap.
            pixels[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).sampling == sampling
                && ((BlurTransformation) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + 31 * (Float.floatToIntBits(sampling) * 31 + radius);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
        // Eight bytes, the float's four followed by the int's four, so two settings give different
        // disk keys.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(sampling).putInt(radius).array());
    }
}
