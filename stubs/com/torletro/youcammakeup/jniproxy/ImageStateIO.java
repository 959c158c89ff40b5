// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// reads the header of an image state file (written by ImageBuffer.saveToFile).
package com.torletro.youcammakeup.jniproxy;

import android.graphics.BitmapFactory;

public final class ImageStateIO {

    private ImageStateIO() {
    }

    /** Fills info with the file's size; false when the file is no readable image. */
    public static boolean readInfo(String path, ImageStateInfo info) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        info.width = options.outWidth;
        info.height = options.outHeight;
        info.format = PixelFormat.Format32bppRGBA;
        return true;
    }
}
