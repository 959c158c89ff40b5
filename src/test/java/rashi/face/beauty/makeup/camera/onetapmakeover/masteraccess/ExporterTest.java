/*
 * Checks the Exporter on two paths. Exporting a plain bitmap writes a new, separately named photo
 * into the output folder. Exporting an engine image writes it rotated to the given orientation at
 * a chosen path. Both return futures that the tests wait on with a timeout.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;

@RunWith(RobolectricTestRunner.class)
public class ExporterTest {

    @Test
    public void bitmapIsWrittenAsANewPhotoInThePhotoFolder() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888);

        // Each export runs asynchronously; get waits at most 10 seconds for the written result.
        Exporter.ExportResult first = Exporter.export(bitmap, Exporter.ExportFormat.DEFAULT).get(10, TimeUnit.SECONDS);
        Exporter.ExportResult second = Exporter.export(bitmap, Exporter.ExportFormat.JPEG).get(10, TimeUnit.SECONDS);
        // Runs anything the export posted back to the main thread before the files are checked.
        ShadowLooper.idleMainLooper();

        File file = first.getFile();
        assertTrue(file.isFile());
        assertEquals(new File(Exporter.getOutputFolder()), file.getParentFile());
        // Two exports of the same bitmap must land in two different files, so a new photo never
        // overwrites an earlier one.
        assertTrue(!file.equals(second.getFile()) && second.getFile().isFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the bounds are decoded, which is enough to read the stored width without loading
        // the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertEquals(6, bounds.outWidth);
    }

    @Test
    public void engineImageIsWrittenTurnedToItsOrientationIntoTheAppsFile() throws Exception {
        BitmapInput image = new BitmapInput(Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888));
        File target = new File(RuntimeEnvironment.application.getFilesDir(), "original.jpg");

        // With ImageRotate90 the 6x3 image is written turned a quarter, as 3x6, so the file's
        // width becomes 3.
        Exporter.ExportResult result = Globals.getInstance().getExporter()
                .exportImage(UIImageOrientation.ImageRotate90, image, target.getPath(), Exporter.ExportFormat.DEFAULT)
                .get(10, TimeUnit.SECONDS);

        // The result points at the exact path requested.
        assertEquals(target, result.getFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target.getPath(), bounds);
        assertEquals(3, bounds.outWidth);
        // the exporter gave back its own reference; the caller's is still held
        assertTrue(image.getImageBuffer() != null);
        // The caller's own reference is released once the check is done.
        image.release();
    }
}
