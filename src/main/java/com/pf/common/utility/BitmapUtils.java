package com.pf.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Bitmaps as bytes and bitmaps decoded small from files.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** The bitmap as PNG bytes; with recycle the bitmap is recycled afterwards. */
    public static byte[] toByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * The image file decoded at the largest power-of-two reduction that still covers the
     * requested size and holds at most maxPixels pixels (RGB_565 with lowQuality); null when the
     * file can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, int maxPixels, boolean lowQuality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = lowQuality ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }
}
