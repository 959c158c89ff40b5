package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;

@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityForIntentTest {

    /**
     * A photo another app shares goes to the picker for intents, which opens it in the editor for
     * that app (leaving the app's other screens open); a photo another app asks to edit opens in
     * that editor.
     */
    @Test
    public void aSharedOrEditedPhotoOpensInTheEditorForTheIntent() throws Exception {
        DevicePhotos.install();
        Uri photo = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, DevicePhotos.SECOND_PHOTO_ID);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
        LibraryPickerActivityForIntent picker = Robolectric.buildActivity(LibraryPickerActivityForIntent.class, taker(share)).setup().get();

        Intent editing = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivityForIntent.class.getName(), editing.getComponent().getClassName());
        assertFalse(editing.getBooleanExtra("EXTRA_FINISH_ALL_ACTIVITIES", true));
        assertEquals(60, shownWidth(editing));

        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, DevicePhotos.PHOTO_ID), "image/jpeg");
        assertEquals(40, shownWidth(taker(edit)));
    }

    /** The intent as the system hands it to the screen that takes it. */
    private static Intent taker(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** The width of the photo the editor opened with the intent shows. */
    private static int shownWidth(Intent editing) throws Exception {
        EditViewActivityForIntent editor = Robolectric.buildActivity(EditViewActivityForIntent.class, editing).setup().get();
        PanZoomViewer viewer = editor.findViewById(R.id.panZoomViewer);
        DevicePhotos.waitFor(() -> viewer.getReadyFuture().isDone());
        return viewer.getInfo().imageWidth;
    }
}
