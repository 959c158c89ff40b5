/*
 * Exercises the ViewEngine singleton. It stores a source image and export format per reserved id
 * and hands out scaled copies. It also keeps a cache of buffers whose lifetime is held by
 * reference counts. Because every test shares the singleton, each test clears or removes what it
 * stored under its id.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;

@RunWith(RobolectricTestRunner.class)
public class ViewEngineTest {

    /**
     * Makes a solid-colour bitmap of the given size wrapped in a BitmapInput, the buffer type the
     * engine accepts.
     */
    private static BitmapInput input(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new BitmapInput(bitmap);
    }

    @Test
    public void imageOfAnIdIsCopiedInScaledOutAndCleared() {
        ViewEngine engine = ViewEngine.getInstance();
        BitmapInput source = input(8, 4, Color.RED);
        engine.setSourceBuffer(ViewEngine.ReservedIds.CAMERA, source);
        // The caller drops its reference right away, so any later read depends on the engine's own
        // copy.
        source.release();
        engine.setExportFormat(ViewEngine.ReservedIds.CAMERA, Exporter.ExportFormat.JPEG);

        // A scale of 0.5 turns the stored 8x4 image into a 4x2 copy that keeps the red pixels.
        BitmapInput half = engine.getImageBuffer(ViewEngine.ReservedIds.CAMERA, 0.5, null);
        assertEquals(4, half.getWidth());
        assertEquals(2, half.getHeight());
        assertEquals(Color.RED, half.getImageBuffer().readPixels()[0]);
        // The scaled copy belongs to the caller and is released here.
        half.release();
        // The info still reports the stored 8-pixel width, not the scaled one.
        assertEquals(8, engine.getInfo(ViewEngine.ReservedIds.CAMERA).getWidth());

        // Clearing an id drops its image and its info, and returns its export format to DEFAULT.
        engine.clearCache(ViewEngine.ReservedIds.CAMERA);
        assertNull(engine.getImageBuffer(ViewEngine.ReservedIds.CAMERA, 1.0, null));
        assertNull(engine.getInfo(ViewEngine.ReservedIds.CAMERA));
        assertEquals(Exporter.ExportFormat.DEFAULT, engine.getExportFormat(ViewEngine.ReservedIds.CAMERA));
    }

    @Test
    public void cachedBufferOutlivesTheCallersReferenceUntilRemoved() {
        ViewEngine engine = ViewEngine.getInstance();
        BitmapInput before = input(2, 2, Color.BLUE);
        engine.cacheBuffer(ViewEngine.ReservedIds.COLLAGE_BEFORE, before);
        // After this release the cache's hold is the only thing keeping the buffer alive.
        before.release();

        // The buffer returned here comes with its own reference, which is released two lines
        // later.
        BitmapInput cached = engine.getCachedBuffer(ViewEngine.ReservedIds.COLLAGE_BEFORE);
        assertNotNull(cached.getImageBuffer());
        cached.release();

        // Removing the entry drops the cache's hold. No holder is left, so the pixels are freed
        // and the original BitmapInput reads null.
        engine.removeCachedBuffer(ViewEngine.ReservedIds.COLLAGE_BEFORE, false);
        assertNull(engine.getCachedBuffer(ViewEngine.ReservedIds.COLLAGE_BEFORE));
        assertNull(before.getImageBuffer());
    }

    @Test
    public void aBufferCachedAgainUnderItsIdIsFreedWhenRemoved() {
        ViewEngine engine = ViewEngine.getInstance();
        BitmapInput before = input(2, 2, Color.BLUE);
        engine.cacheBuffer(ViewEngine.ReservedIds.COLLAGE_BEFORE, before);
        // Caching the same buffer twice under one id must not leave an extra hold, since one
        // removal has to free it.
        engine.cacheBuffer(ViewEngine.ReservedIds.COLLAGE_BEFORE, before);
        before.release();

        engine.removeCachedBuffer(ViewEngine.ReservedIds.COLLAGE_BEFORE, false);
        assertNull(before.getImageBuffer());
    }
}
