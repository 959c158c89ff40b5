package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;

@RunWith(RobolectricTestRunner.class)
public class LookSharingActivityTest {

    @Test
    public void theSharingScreenShowsTheEditedPhoto() throws Exception {
        // the editor on the device's photo, as the look details dialog shares from it
        DevicePhotos.install();
        StatusManager.getInstance().setImageId(DevicePhotos.PHOTO_ID, LibraryViewFragment.sessionUuid);
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)).setup().get();
        PanZoomViewer viewer = editor.findViewById(R.id.panZoomViewer);
        DevicePhotos.waitFor(() -> viewer.getReadyFuture().isDone());

        Intent intent = new Intent(editor, LookSharingActivity.class).putExtras(editor.getIntent()).putExtra("Guid", "");
        LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, intent).setup().get();

        assertFalse(sharing.isFinishing());
        ImageView image = sharing.findViewById(R.id.image);
        DevicePhotos.waitFor(() -> image.getDrawable() != null);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
