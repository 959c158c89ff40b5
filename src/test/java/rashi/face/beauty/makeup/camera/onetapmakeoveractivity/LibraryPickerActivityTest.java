/*
 * Robolectric tests that follow the pick-photo deep link from DeepLinkActivity into
 * LibraryPickerActivity and onward. One test waits for the picker's album list or photo grid to
 * show loaded thumbnails, picks the second photo, and checks that the editor it starts decodes
 * that photo at 60 by 40. The other serves a zip holding a sample JPEG through StandIns and waits
 * for the picker to save that sample into the exporter's output folder. Both call
 * DevicePhotos.install() before building any activity, and both poll with DevicePhotos.waitFor for
 * results the activities deliver after setup returns.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;

/**
 * Native graphics mode gives Bitmap real pixel data, which the JPEG written into the zip, the
 * decoded sample's width and the thumbnails' bitmap drawables all depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPickerActivityTest {

    /**
     * The pick-photo link opens the picker, whose album grid shows the photos' thumbnails; the
     * photo picked in its zoom view opens in the editor.
     */
    @Test
    public void thePickPhotoLinkOpensThePickerWhosePhotoOpensInTheEditor() throws Exception {
        DevicePhotos.install();
        // DeepLinkActivity does not show the picker itself; it starts it, so the picker's intent
        // is read from the shadow's queue of started activities.
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action/pickphoto/lipstick?SkuGuid=s1"))).setup().get();
        Intent picking = shadowOf(link).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), picking.getComponent().getClassName());
        // The picker is built from the exact intent the link started, so it receives the link's
        // extras.
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, picking).setup().get();
        RecyclerView albums = picker.findViewById(R.id.AlbumView);
        RecyclerView photos = picker.findViewById(R.id.PhotoView);
        // the picker opens the album last opened in this process (an earlier test's), else the album list
        DevicePhotos.waitFor(() -> (photos.isShown() && DevicePhotos.showsRows(photos)) || (albums.isShown() && DevicePhotos.showsRows(albums)));
        // When the album list shows instead of the photo grid, clicking the first child of the
        // first album row opens that album's photos.
        if (albums.isShown()) {
            ((ViewGroup) albums.getChildAt(0)).getChildAt(0).performClick();
        }
        // Only the second thumbnail is awaited; the first one is then expected to be a
        // BitmapDrawable as well.
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(photos)
                && ((ImageView) photos.getChildAt(1).findViewById(R.id.photoItemImage)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) photos.getChildAt(0).findViewById(R.id.photoItemImage)).getDrawable() instanceof BitmapDrawable);

        // Index 1 is the second photo, so StatusManager must now hold SECOND_PHOTO_ID.
        Intent editing = DevicePhotos.pick(picker, 1);
        assertEquals(EditViewActivity.class.getName(), editing.getComponent().getClassName());
        assertEquals(DevicePhotos.SECOND_PHOTO_ID, StatusManager.getInstance().getImageId());
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, editing).setup().get();
        PanZoomViewer viewer = editor.findViewById(R.id.panZoomViewer);
        DevicePhotos.waitFor(() -> viewer.getReadyFuture().isDone());
        // 60 by 40 are the second photo's dimensions, so these checks show that the editor decoded
        // the picked photo and not some other one.
        assertEquals(60, viewer.getInfo().imageWidth);
        assertEquals(40, viewer.getInfo().imageHeight);
    }

    /** Opened first, the picker downloads the server's sample photo into the app's photo folder, which the gallery shows. */
    @Test
    public void theFirstOpenDownloadsTheServersSamplePhoto() throws Exception {
        try (StandIns standIns = new StandIns()) {
            // Builds in memory a zip with one 40 by 30 JPEG entry; the named item points at the
            // URL that putFile returns for it.
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("YouCamMakeup Sample-10.jpg"));
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            standIns.content.addNamedItem("YouCamMakeup Sample-10", standIns.content.putFile("/samples/10.zip", zip.toByteArray()));
            DevicePhotos.install();
            DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action/pickphoto/"))).setup().get();
            // Only the picker's creation is needed, because opening it starts the download, so the
            // controller is not kept.
            Robolectric.buildActivity(LibraryPickerActivity.class, shadowOf(link).getNextStartedActivity()).setup();
            File sample = new File(Exporter.getOutputFolder(), "YouCamMakeup Sample-10.jpg");
            // The download finishes after setup returns, so the test polls until the file appears.
            DevicePhotos.waitFor(sample::exists);

            // Width 40 matches the bitmap written into the zip, which shows the saved file is the
            // decoded sample.
            assertEquals(40, BitmapFactory.decodeFile(sample.getPath()).getWidth());
        }
    }
}
