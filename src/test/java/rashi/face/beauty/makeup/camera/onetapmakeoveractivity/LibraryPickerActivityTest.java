package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;

@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityTest {

    @Test
    public void aPhotoPickedInItsAlbumOpensInTheEditor() throws Exception {
        DevicePhotos.install();
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        RecyclerView albums = picker.findViewById(R.id.AlbumView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(albums));
        ((ViewGroup) albums.getChildAt(0)).getChildAt(0).performClick();
        RecyclerView photos = picker.findViewById(R.id.PhotoView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(photos));
        photos.getChildAt(0).performClick();
        // the photo's zoom view: a tap there picks it
        View zoom = picker.findViewById(R.id.photoZoomImage);
        long now = SystemClock.uptimeMillis();
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        DevicePhotos.waitFor(picker::isFinishing);

        Intent editing = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), editing.getComponent().getClassName());
        assertEquals(DevicePhotos.PHOTO_ID, StatusManager.getInstance().getImageId());
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, editing).setup().get();
        PanZoomViewer viewer = editor.findViewById(R.id.panZoomViewer);
        DevicePhotos.waitFor(() -> viewer.getReadyFuture().isDone());
        assertEquals(40, viewer.getInfo().imageWidth);
        assertEquals(30, viewer.getInfo().imageHeight);
    }
}
