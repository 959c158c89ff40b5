package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.imageworker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Decodes a photo file for the zoom view: at its full size, or, with the suggested size, scaled
 * down by powers of two while it stays at least as large as the screen. Null when the file can't
 * be read.
 */
final class BitmapDecoder {
    private BitmapDecoder() {
    }

    static Bitmap decode(String path, boolean useSuggestSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (useSuggestSize) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= screen.widthPixels
                    && options.outHeight / (sampleSize * 2) >= screen.heightPixels) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
