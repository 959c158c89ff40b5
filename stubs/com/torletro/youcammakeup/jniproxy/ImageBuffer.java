// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// an image held in Java memory. Pixels are kept as packed ints, one per pixel (an RGBA buffer in
// Android's colour-int order, a BGRA one with red and blue swapped); a buffer attached to a
// bitmap reads and writes that bitmap.
package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageBuffer {

    private PixelFormat format;
    private int width;
    private int height;
    private int[] pixels = new int[0];
    private Bitmap attached;

    public ImageBuffer() {
        this(PixelFormat.Format32bppBGRA);
    }

    public ImageBuffer(PixelFormat format) {
        this.format = format;
    }

    public long getWidth() {
        return attached != null ? attached.getWidth() : width;
    }

    public long getHeight() {
        return attached != null ? attached.getHeight() : height;
    }

    public PixelFormat getPixelFormat() {
        return format;
    }

    public long getBytesPerPixel() {
        return format.getBytesPerPixel();
    }

    /** Makes an empty buffer of the size; true when the size is valid. */
    public boolean create(long width, long height, PixelFormat format) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        detachBitmap();
        this.format = format;
        this.width = (int) width;
        this.height = (int) height;
        this.pixels = new int[this.width * this.height];
        return true;
    }

    /** Reads and writes go to the bitmap's pixels from now on. */
    public boolean attachToBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !bitmap.isMutable()) {
            return false;
        }
        attached = bitmap;
        return true;
    }

    public void detachBitmap() {
        if (attached != null) {
            width = attached.getWidth();
            height = attached.getHeight();
            pixels = readPixels();
            attached = null;
        }
    }

    public void delete() {
        clear();
    }

    /** The pixels, one packed int each, row by row. */
    public int[] readPixels() {
        if (attached != null) {
            int w = attached.getWidth();
            int h = attached.getHeight();
            int[] out = new int[w * h];
            attached.getPixels(out, 0, w, 0, 0, w, h);
            return out;
        }
        return pixels.clone();
    }

    public void writePixels(int[] src, int w, int h) {
        if (attached != null && attached.getWidth() == w && attached.getHeight() == h) {
            attached.setPixels(src, 0, w, 0, 0, w, h);
            return;
        }
        attached = null;
        width = w;
        height = h;
        pixels = src.clone();
    }

    /** Copies the pixels of src into dest as they are; the region argument is not used. */
    public static boolean copy(ImageBuffer src, ImageBuffer dest, Object region) {
        dest.writePixels(src.readPixels(), (int) src.getWidth(), (int) src.getHeight());
        return true;
    }

    /** Swaps the red and blue channels in place. */
    public static boolean swapColorChannel(ImageBuffer buffer) {
        int[] p = buffer.readPixels();
        swapRedBlue(p);
        buffer.writePixels(p, (int) buffer.getWidth(), (int) buffer.getHeight());
        return true;
    }

    /** Copies src into dest with the red and blue channels swapped. */
    public static boolean swapColorChannelTo(ImageBuffer src, ImageBuffer dest) {
        int[] p = src.readPixels();
        swapRedBlue(p);
        dest.writePixels(p, (int) src.getWidth(), (int) src.getHeight());
        return true;
    }

    private static void swapRedBlue(int[] p) {
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            p[i] = (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
        }
    }

    /** Copies the bitmap's pixels in, in this buffer's channel order. */
    public boolean loadBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] p = new int[w * h];
        bitmap.getPixels(p, 0, w, 0, 0, w, h);
        if (format == PixelFormat.Format32bppBGRA) {
            swapRedBlue(p);
        }
        attached = null;
        writePixels(p, w, h);
        return true;
    }

    /** Turns a BGRA buffer into RGBA in place; an RGBA buffer stays as it is. */
    public static boolean convertToRgba(ImageBuffer buffer) {
        if (buffer.format == PixelFormat.Format32bppBGRA) {
            swapColorChannel(buffer);
            buffer.format = PixelFormat.Format32bppRGBA;
        }
        return true;
    }

    /** Drops the pixels, keeping the format. */
    public void clear() {
        attached = null;
        width = 0;
        height = 0;
        pixels = new int[0];
    }

    /** Writes the image as a PNG file. */
    public boolean saveToFile(String path) {
        int w = (int) getWidth();
        int h = (int) getHeight();
        if (w <= 0 || h <= 0) {
            return false;
        }
        int[] p = readPixels();
        if (format == PixelFormat.Format32bppBGRA) {
            swapRedBlue(p);
        }
        Bitmap bitmap = Bitmap.createBitmap(p, w, h, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Reads an image file written by saveToFile (or any image the platform decodes). */
    public boolean loadFromFile(String path) {
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] p = new int[w * h];
        bitmap.getPixels(p, 0, w, 0, 0, w, h);
        if (format == PixelFormat.Format32bppBGRA) {
            swapRedBlue(p);
        }
        attached = null;
        writePixels(p, w, h);
        return true;
    }
}
