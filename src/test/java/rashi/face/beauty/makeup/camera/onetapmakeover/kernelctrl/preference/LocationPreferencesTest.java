/*
 * Checks that resetting the share-dialog count writes zero to that key alone and leaves the
 * location tutorial count at its stored value.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationPreferencesTest {

    @Test
    public void resettingACountSetsItBackToZeroAndLeavesTheOthers() {
        LocationPreferences prefs = LocationPreferences.getInstance();
        prefs.putLong("SHOW_SHARE_PHOTO_DIALOG_COUNT", 3);
        prefs.putLong("SHOW_LOCATION_TUTORIAL_COUNT", 2);

        // Only SHOW_SHARE_PHOTO_DIALOG_COUNT should change here.
        prefs.resetShareDialogCount();

        assertEquals(0, prefs.getShareDialogCount());
        assertEquals(2, prefs.getLocationTutorialCount());
    }
}
