package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer;

import android.graphics.Bitmap;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;

/**
 * Turns the engine image of an id into the bitmap the viewer shows.
 */
public final class ImageLoader {

    /** The buffers a viewer shows. */
    public enum BufferName {
        /** The current edit of the image. */
        curView
    }

    /** How a load is made. */
    public static final class Options {
        /** Load again even when the viewer already shows the image. */
        public boolean forceReload;
    }

    /** A loaded image: the id and buffer it came from and its bitmap. */
    public static final class LoadResult {
        public final long imageId;
        public final BufferName name;
        public final Bitmap bitmap;

        LoadResult(long imageId, BufferName name, Bitmap bitmap) {
            this.imageId = imageId;
            this.name = name;
            this.bitmap = bitmap;
        }
    }

    private ImageLoader() {
    }

    /** The bitmap of the id's engine image, or null when the engine holds none. */
    static LoadResult load(long imageId, BufferName name) {
        final BitmapInput input = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
        if (input == null) {
            return null;
        }
        try {
            final Bitmap bitmap = Bitmap.createBitmap((int) input.getWidth(), (int) input.getHeight(), Bitmap.Config.ARGB_8888);
            input.copyToBitmap(bitmap);
            return new LoadResult(imageId, name, bitmap);
        } finally {
            input.release();
        }
    }
}
