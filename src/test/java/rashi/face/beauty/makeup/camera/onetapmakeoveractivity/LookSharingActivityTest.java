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

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class LookSharingActivityTest {

    @Test
    public void theSharingScreenShowsTheEditedPhoto() throws Exception {
        // the editor on the device's photo, as the look details dialog shares from it
        EditViewActivity editor = DevicePhotos.openEditor();

        Intent intent = new Intent(editor, LookSharingActivity.class).putExtras(editor.getIntent()).putExtra("Guid", "");
        LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, intent).setup().get();

        assertFalse(sharing.isFinishing());
        ImageView image = sharing.findViewById(R.id.image);
        DevicePhotos.waitFor(() -> image.getDrawable() != null);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
