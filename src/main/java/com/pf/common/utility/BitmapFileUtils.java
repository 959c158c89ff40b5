package com.pf.common.utility;

import android.graphics.Bitmap;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Bitmaps written to files.
 */
public final class BitmapFileUtils {

    private BitmapFileUtils() {
    }

    /**
     * Writes the bitmap to the file at the path in the given format at full quality (replacing
     * what the file held), and closes the file.
     */
    public static void saveToFile(Bitmap bitmap, Bitmap.CompressFormat format, String path) throws FileNotFoundException {
        Bitmaps.write(bitmap, format, 100, new FileOutputStream(path));
    }
}
