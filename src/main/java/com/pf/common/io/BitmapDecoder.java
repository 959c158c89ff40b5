/*
 * Decodes a Bitmap from a stream through BitmapFactory; decodeAndClose delegates to decode and can
 * close the stream afterwards.
 */
package com.pf.common.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class BitmapDecoder {

    public static Bitmap decodeAndClose(InputStream inputStream, boolean closeInputStream, BitmapFactory.Options options) {
        try {
            return decode(inputStream, options);
        } finally {
            // Runs even when decoding throws, and close errors are only logged.
            if (closeInputStream) {
                IO.closeQuietly(inputStream);
            }
        }
    }

    public static Bitmap decode(InputStream inputStream, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(inputStream, null, options);
    }
}
