// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// reads the header of an image state file (written by ImageBuffer.saveToFile).
package com.torletro.youcammakeup.jniproxy;

import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageStateIO {

    private ImageStateIO() {
    }

    /** Fills info with the file's size; false when the file is no readable image. */
    public static boolean readInfo(String path, ImageStateInfo info) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return false;
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        info.width = options.outWidth;
        info.height = options.outHeight;
        info.format = PixelFormat.Format32bppRGBA;
        return true;
    }
}
