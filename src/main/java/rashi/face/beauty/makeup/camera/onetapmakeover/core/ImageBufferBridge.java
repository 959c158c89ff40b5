/*
 * Moves pixels between Android Bitmaps and native ImageBuffers by attaching an RGBA-tagged buffer
 * to an ARGB_8888 bitmap's memory. Copies go through copyBuffer, which copies directly when pixel
 * formats match and swaps channels otherwise. Every wrapper from wrapBitmap must be freed with
 * release; the copy methods do this in a finally block, so it happens even if the copy throws.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.core;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.PixelFormat;
import com.pf.common.utility.Bitmaps;

/**
 * General purpose functions to sync Bitmap with ImageBuffer.
 * This class has side effect on parameters.
 */
public enum ImageBufferBridge {
    /**
     * No constants: the enum is only a holder for static methods.
     */
    ;
    public static ImageBuffer wrapBitmap(Bitmap bitmap) {
        checkArgbConfig(bitmap);

        final ImageBuffer buffer = new ImageBuffer(PixelFormat.Format32bppRGBA);

        // A failed attach throws with the bitmap described, rather than returning an unattached
        // buffer.
        if (!buffer.attachToBitmap(bitmap)) {
            throw new IllegalStateException("Couldn't attach to bitmap. " + Bitmaps.describe(bitmap));
        }

        return buffer;
    }

    public static void release(ImageBuffer buffer) {
        // Detaches the bitmap, then frees the native buffer; the buffer cannot be used afterwards.
        buffer.detachBitmap();
        buffer.delete();
    }

    public static void prepareBuffer(ImageBuffer buffer) {
        // Swaps in place and then releases, so the buffer cannot be used after this call.
        swapColorChannels(buffer);
        release(buffer);
    }

    public static Bitmap toBitmap(ImageBuffer buffer) {
        // Only 4-byte BGRA or RGBA sources pass; the new bitmap takes the buffer's width and
        // height.
        checkPixelFormat(buffer);

        final Bitmap bitmap = Bitmaps.create(
                (int) buffer.getWidth(),
                (int) buffer.getHeight(),
                Bitmap.Config.ARGB_8888);

        ImageBuffer bitmapBuffer = wrapBitmap(bitmap);

        try {
            copyBuffer(buffer, bitmapBuffer);
        } finally {
            release(bitmapBuffer);
        }

        return bitmap;
    }

    public static void copyFromBitmap(Bitmap bitmap, ImageBuffer dest) {
        ImageBuffer bitmapBuffer = wrapBitmap(bitmap);
        try {
            copyBuffer(bitmapBuffer, dest);
        } finally {
            release(bitmapBuffer);
        }
    }

    public static void copyBuffer(ImageBuffer src, ImageBuffer dest) {
        // E.g. a BGRA source into an RGBA bitmap wrapper takes the swap path, while RGBA into RGBA
        // copies directly.
        if (src.getPixelFormat() == dest.getPixelFormat())
            ImageBuffer.copy(src, dest, null);
        else swapColorChannelsTo(src, dest);
    }

    public static void swapColorChannels(ImageBuffer buffer) {
        if (!ImageBuffer.swapColorChannel(buffer))
            throw new IllegalStateException("SwapColorChannel() failed.");
    }

    public static void swapColorChannelsTo(ImageBuffer src, ImageBuffer dest) {
        if (!ImageBuffer.swapColorChannelTo(src, dest))
            throw new IllegalStateException("SwapColorChannel() failed.");
    }

    private static void checkArgbConfig(Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("The bitmap config is " + bitmap.getConfig() + ". But it must be ARGB_8888.");
        }
    }

    private static void checkPixelFormat(ImageBuffer buffer) {
        if (buffer.getBytesPerPixel() != 4) {
            throw new IllegalArgumentException("Unsupported bpp " + buffer.getBytesPerPixel() + ". Expected 4.");
        }

        PixelFormat format = buffer.getPixelFormat();
        if (format != PixelFormat.Format32bppBGRA && format != PixelFormat.Format32bppRGBA) {
            throw new IllegalArgumentException("Unsupported PixelFormat " + format + ". Only RGBA and BGRA 32-bit are supported..");
        }
    }
}
