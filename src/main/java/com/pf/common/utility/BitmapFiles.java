package com.pf.common.utility;

import android.graphics.Bitmap;

import java.io.File;

/** Bitmaps saved as files. */
public final class BitmapFiles {
    private BitmapFiles() {
    }

    /** Saves the bitmap into the folder under a new name (the time it is saved); returns the file. */
    public static File save(Bitmap bitmap, Bitmap.CompressFormat format, String folder) {
        final String extension = format == Bitmap.CompressFormat.PNG ? ".png"
                : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        final File file = new File(folder, System.currentTimeMillis() + extension);
        Bitmaps.BitmapCompressProfile.create(format, 100).writeToFile(bitmap, file);
        return file;
    }
}
