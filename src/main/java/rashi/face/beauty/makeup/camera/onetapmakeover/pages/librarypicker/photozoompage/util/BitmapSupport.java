package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.util;

import android.os.Build;

/**
 * What the platform does with bitmaps that are no longer shown.
 */
public final class BitmapSupport {
    private BitmapSupport() {
    }

    /**
     * From Honeycomb on, bitmap memory is reclaimed by the garbage collector, so cached images need
     * no recycling drawable.
     */
    public static boolean usePlainDrawable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
