/*
 * Checks one branch of ActionSelectActivity: its photo-library item forwards the redirect link as
 * a pick-photo link to LibraryPickerActivity, carries over extras from the nested "OldIntent", and
 * finishes the popup.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class ActionSelectActivityTest {

    /** "Photo library" sends the link on as a pick-photo link to the photo picker, with the caller's extras, and closes the popup. */
    @Test
    public void photoLibraryOpensThePickPhotoLink() {
        // "SourceType" is set only on this nested intent, so finding it on the started intent
        // shows the extras are copied from OldIntent.
        Intent old = new Intent().putExtra("SourceType", "banner");
        Intent intent = new Intent().putExtra("RedirectUrl", "ymk://action_makeupcam/lipstick?_tryItPositionX=10&_tryItPositionY=400&_tryItWidth=100&_tryItHeight=40")
                .putExtra("OldIntent", old);
        ActionSelectActivity popup = Robolectric.buildActivity(ActionSelectActivity.class, intent).setup().get();
        popup.findViewById(R.id.itemPhotoLibrary).performClick();

        Intent started = shadowOf(popup).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), started.getComponent().getClassName());
        // Only the scheme, host and first path segment are checked; the query holding the try-it
        // position and size is not.
        assertTrue(started.getDataString().startsWith("ymk://action_pickphoto/lipstick"));
        assertEquals("banner", started.getStringExtra("SourceType"));
        assertTrue(popup.isFinishing());
    }
}
