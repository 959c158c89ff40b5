package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;

@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {

    @Test
    public void saveWritesTheEditedPhotoInThePhotoFolder() throws Exception {
        DevicePhotos.install();
        // as the picker opens a picked photo
        StatusManager.getInstance().setImageId(DevicePhotos.PHOTO_ID, LibraryViewFragment.sessionUuid);
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)).setup().get();
        PanZoomViewer viewer = editor.findViewById(R.id.panZoomViewer);
        DevicePhotos.waitFor(() -> viewer.getReadyFuture().isDone());

        editor.findViewById(R.id.watermarkToolBarSaveBtn).performClick();
        // the media store is told of the photo once it is written
        DevicePhotos.waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Exporter.getOutputFolder()), saved.getParentFile());
        assertTrue(saved.getName(), saved.getName().startsWith("IMG_Edited_") && saved.getName().endsWith(".jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(40, bounds.outWidth);
    }
}
