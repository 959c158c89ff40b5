package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.NativeImageBuffer;
import com.torletro.youcammakeup.jniproxy.PixelFormat;

/**
 * An image for the engine: the engine's own buffer (RGBA), filled from a bitmap or from another
 * input, and copied back out into bitmaps. It holds no pixels until one of the create or set
 * methods ran, and none again after the last release(). It is counted: it starts with one
 * reference, each retain() adds one and each release() drops one; the pixels go with the last.
 */
public class BitmapInput {

    private ImageBuffer buffer;
    private int references = 1;

    public BitmapInput() {
    }

    public BitmapInput(Bitmap bitmap) {
        createBufferFromBitmap(bitmap);
    }

    /** The engine's buffer; an empty one is made on first use. */
    public ImageBuffer getNativeImage() {
        if (buffer == null) {
            buffer = new ImageBuffer(PixelFormat.Format32bppRGBA);
        }
        return buffer;
    }

    /** The engine's buffer if an image was set, else null. */
    public ImageBuffer getImageBuffer() {
        return buffer;
    }

    /** Makes an empty buffer of the size and format. */
    public boolean allocate(long width, long height, PixelFormat format) {
        ImageBuffer created = new ImageBuffer(format);
        if (!created.create(width, height, format)) {
            return false;
        }
        if (buffer != null) {
            buffer.delete();
        }
        buffer = created;
        return true;
    }

    public long getWidth() {
        return buffer != null ? buffer.getWidth() : 0;
    }

    public long getHeight() {
        return buffer != null ? buffer.getHeight() : 0;
    }

    /** Copies the bitmap's pixels into a new buffer of its size. */
    public void createBufferFromBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ImageBuffer created = new ImageBuffer(PixelFormat.Format32bppRGBA);
        created.writePixels(pixels, w, h);
        if (buffer != null) {
            buffer.delete();
        }
        buffer = created;
    }

    /** Copies the other input's image into a new buffer of this input. */
    public void createBufferFromImageBuffer(BitmapInput source) {
        ImageBuffer created = new ImageBuffer(PixelFormat.Format32bppRGBA);
        if (source != null && source.buffer != null) {
            ImageBuffer.copy(source.buffer, created, null);
        }
        if (buffer != null) {
            buffer.delete();
        }
        buffer = created;
    }

    public void setBitmap(Bitmap bitmap) {
        createBufferFromBitmap(bitmap);
    }

    public void setImage(Bitmap bitmap) {
        createBufferFromBitmap(bitmap);
    }

    public void setSource(Bitmap bitmap) {
        createBufferFromBitmap(bitmap);
    }

    /** Writes the image into the bitmap, which must be ARGB_8888, mutable and of the same size. */
    public void copyToBitmap(Bitmap bitmap) {
        if (buffer == null) {
            return;
        }
        int w = (int) buffer.getWidth();
        int h = (int) buffer.getHeight();
        bitmap.setPixels(buffer.readPixels(), 0, w, 0, 0, w, h);
    }

    public void copyTo(Bitmap bitmap) {
        copyToBitmap(bitmap);
    }

    /** Adds a reference; the holder gives it back with release(). */
    public synchronized void retain() {
        references++;
    }

    /** A copy of the image in a buffer of its own, or null when there is no image. */
    public NativeImageBuffer copyNativeBuffer() {
        if (buffer == null) {
            return null;
        }
        NativeImageBuffer copy = new NativeImageBuffer(PixelFormat.Format32bppRGBA);
        return ImageBuffer.copy(buffer, copy, null) ? copy : null;
    }

    public synchronized void release() {
        if (references > 0) {
            references--;
        }
        if (references == 0 && buffer != null) {
            buffer.delete();
            buffer = null;
        }
    }

    /** Frees the pixels now, whatever references are still held. */
    public synchronized void recycle() {
        references = 0;
        if (buffer != null) {
            buffer.delete();
            buffer = null;
        }
    }
}
