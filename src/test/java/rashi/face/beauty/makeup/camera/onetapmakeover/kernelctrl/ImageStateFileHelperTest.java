/*
 * Checks that a bitmap saved as a state file loads back with the same pixels, either keeping the
 * file or deleting it on request. It also checks that a null input or an unwritable folder yields
 * an empty name.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;

/**
 * Native graphics, so bitmaps hold real pixels and the saved file can be decoded back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageStateFileHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSavedStateLoadsBackPixelForPixelAndIsDeletedWhenAsked() {
        Bitmap source = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // Six distinct opaque colours fill the 3 by 2 bitmap row by row, with a stride equal to
        // the width of 3.
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF123456, 0xFFFFFFFF, 0xFF000000};
        source.setPixels(colors, 0, 3, 0, 0, 3, 2);
        String dir = folder.getRoot().getAbsolutePath();

        // The returned name is relative to dir.
        String name = ImageStateFileHelper.createStateFile(new BitmapInput(source), dir);
        File file = new File(dir, name);
        assertTrue(file.isFile());

        Bitmap loaded = ImageStateFileHelper.loadBitmap(file.getPath());
        assertNotNull(loaded);
        int[] read = new int[6];
        loaded.getPixels(read, 0, 3, 0, 0, 3, 2);
        for (int i = 0; i < colors.length; i++) {
            assertEquals("pixel " + i, colors[i], read[i]);
        }
        assertTrue("loadBitmap keeps the file", file.isFile());

        // Passing true deletes the file once it is read, unlike loadBitmap above.
        BitmapInput state = ImageStateFileHelper.loadState(file.getPath(), true);
        assertEquals(3, state.getWidth());
        assertEquals(2, state.getHeight());
        assertFalse(file.exists());

        // With the file gone, loading gives null.
        assertNull(ImageStateFileHelper.loadState(file.getPath(), false));
        assertEquals("", ImageStateFileHelper.createStateFile(null, dir));
    }

    @Test
    public void aStateThatCouldNotBeWrittenGetsNoName() {
        // A folder that does not exist, so the write fails.
        String missing = new File(folder.getRoot(), "missing").getPath();
        assertEquals("", ImageStateFileHelper.createStateFile(new BitmapInput(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)), missing));
    }
}
