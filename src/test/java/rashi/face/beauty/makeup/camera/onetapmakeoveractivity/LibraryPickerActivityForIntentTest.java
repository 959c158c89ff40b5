package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;

@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityForIntentTest {

    /** Picked for another app, the photo opens in the editor for that app, which then leaves the app's other screens open. */
    @Test
    public void aPickedPhotoOpensInTheEditorForTheIntent() throws Exception {
        DevicePhotos.install();
        // the picker reopens the album last opened in this process: start from none
        StatusManager.getInstance().setImageStamp(-1);
        LibraryPickerActivityForIntent picker = Robolectric.buildActivity(LibraryPickerActivityForIntent.class).setup().get();
        RecyclerView albums = picker.findViewById(R.id.AlbumView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(albums));
        ((ViewGroup) albums.getChildAt(0)).getChildAt(0).performClick();
        RecyclerView photos = picker.findViewById(R.id.PhotoView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(photos));
        photos.getChildAt(0).performClick();
        View zoom = picker.findViewById(R.id.photoZoomImage);
        long now = SystemClock.uptimeMillis();
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        DevicePhotos.waitFor(picker::isFinishing);

        Intent editing = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivityForIntent.class.getName(), editing.getComponent().getClassName());
        assertFalse(editing.getBooleanExtra("EXTRA_FINISH_ALL_ACTIVITIES", true));
        StatusManager.getInstance().setImageStamp(-1);
    }
}
