package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Size;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;

/**
 * Holds the engine image of each image id: the image the editor shows and edits, the buffers cached
 * beside it (the before/after pair of a collage), and the format it is exported in. Ids below zero
 * that the app reserves stand for images that are not in the photo database (the camera view, the
 * collage slots, a video consultation).
 *
 * Every buffer handed in is copied or retained here, and every buffer handed out carries a
 * reference that the caller releases.
 */
public final class ViewEngine {

    /**
     * The ids of the images that only the engine holds.
     */
    public static final class ReservedIds {
        /** The live camera view (also the still taken from it). */
        public static final long CAMERA = -7L;
        /** The collage's before image. */
        public static final long COLLAGE_BEFORE = -10L;
        /** The collage's after image. */
        public static final long COLLAGE_AFTER = -11L;
        /** A video consultation's frame. */
        public static final long VIDEO_CONSULTATION = -12L;
        /** A sample image. */
        public static final long SAMPLE = -20L;

        private ReservedIds() {
        }

        public static boolean contains(long id) {
            return id == CAMERA || id == COLLAGE_BEFORE || id == COLLAGE_AFTER
                    || id == VIDEO_CONSULTATION || id == SAMPLE;
        }
    }

    private static final ViewEngine INSTANCE = new ViewEngine();

    private final Map<Long, BitmapInput> images = new HashMap<>();
    private final Map<Long, BitmapInput> cachedBuffers = new HashMap<>();
    private final Map<Long, Exporter.ExportFormat> exportFormats = new HashMap<>();

    private ViewEngine() {
    }

    public static ViewEngine getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- the image of an id

    /**
     * Makes a copy of the input the image of the id; the caller keeps its own reference.
     */
    public synchronized void setSourceBuffer(long id, BitmapInput input) {
        if (input == null || input.getImageBuffer() == null) {
            throw new IllegalArgumentException("no image for " + id);
        }
        final BitmapInput copy = new BitmapInput();
        copy.createBufferFromImageBuffer(input);
        replace(images, id, copy);
    }

    public synchronized void setBitmap(long id, Bitmap bitmap) {
        replace(images, id, new BitmapInput(bitmap));
    }

    /**
     * A new input holding the id's image at the scale, cut to roi (in the image's pixels) when one
     * is given; null when the id has no image.
     */
    public synchronized BitmapInput getImageBuffer(long id, double scale, Rect roi) {
        final BitmapInput image = images.get(id);
        if (image == null || image.getImageBuffer() == null) {
            return null;
        }
        if (scale == 1.0 && roi == null) {
            final BitmapInput copy = new BitmapInput();
            copy.createBufferFromImageBuffer(image);
            return copy;
        }
        Bitmap bitmap = toBitmap(image);
        if (roi != null) {
            bitmap = Bitmap.createBitmap(bitmap, roi.left, roi.top, roi.width(), roi.height());
        }
        if (scale != 1.0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, (int) Math.round(bitmap.getHeight() * scale)), true);
        }
        return new BitmapInput(bitmap);
    }

    /** The size of the id's image, or null when the engine holds none. */
    public synchronized Size getInfo(long id) {
        final BitmapInput image = images.get(id);
        if (image == null || image.getImageBuffer() == null) {
            return null;
        }
        return new Size((int) image.getWidth(), (int) image.getHeight());
    }

    /** A new input holding the image scaled by the factor. */
    public BitmapInput scaleImage(BitmapInput input, float scale) {
        final Bitmap bitmap = toBitmap(input);
        return new BitmapInput(Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true));
    }

    /** Drops the id's image. */
    public synchronized void clearImage(long id) {
        final BitmapInput image = images.remove(id);
        if (image != null) {
            image.release();
        }
    }

    /** Drops all that the engine holds for the id: its image, its cached buffer and its format. */
    public synchronized void clearCache(long id) {
        clearImage(id);
        removeCachedBuffer(id, true);
        exportFormats.remove(id);
    }

    // ---------------------------------------------------------------- cached buffers

    /** Keeps a reference to the input under the id, in place of any buffer kept there before. */
    public synchronized void cacheBuffer(long id, BitmapInput input) {
        input.retain();
        replace(cachedBuffers, id, input);
    }

    /** The buffer kept under the id with a reference for the caller, or null. */
    public synchronized BitmapInput getCachedBuffer(long id) {
        final BitmapInput input = cachedBuffers.get(id);
        if (input != null) {
            input.retain();
        }
        return input;
    }

    /**
     * Forgets the buffer kept under the id. With release, its pixels go now even where another
     * holder still has a reference; else only this engine's reference is given back.
     */
    public synchronized void removeCachedBuffer(long id, boolean release) {
        final BitmapInput input = cachedBuffers.remove(id);
        if (input == null) {
            return;
        }
        if (release) {
            input.recycle();
        } else {
            input.release();
        }
    }

    // ---------------------------------------------------------------- export format

    public synchronized void setExportFormat(long id, Exporter.ExportFormat format) {
        exportFormats.put(id, format);
    }

    /** The format set for the id, else the default one. */
    public synchronized Exporter.ExportFormat getExportFormat(long id) {
        final Exporter.ExportFormat format = exportFormats.get(id);
        return format != null ? format : Exporter.ExportFormat.DEFAULT;
    }

    private static void replace(Map<Long, BitmapInput> map, long id, BitmapInput input) {
        final BitmapInput old = map.put(id, input);
        if (old != null) {
            old.release();
        }
    }

    private static Bitmap toBitmap(BitmapInput input) {
        final Bitmap bitmap = Bitmap.createBitmap((int) input.getWidth(), (int) input.getHeight(), Bitmap.Config.ARGB_8888);
        input.copyToBitmap(bitmap);
        return bitmap;
    }
}
