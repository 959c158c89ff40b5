/*
 * Checks that the data processing screen, given an exclusive mode id it cannot fetch, shows the
 * unsupported-deeplink message, and that the message's OK button starts the launcher and finishes
 * the screen.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class DataProcessingActivityTest {

    /** An exclusive mode the content server can't give (no server here) ends in the message, and OK goes home. */
    @Test
    public void exclusiveModeThatCannotBeFetchedShowsTheMessage() throws Exception {
        Intent intent = new Intent().putExtra("EXCLUSIVE_MODE_ID", "spring");
        DataProcessingActivity page = Robolectric.buildActivity(DataProcessingActivity.class, intent).setup().get();
        // The message comes later, so this polls up to 250 times, 20 ms apart (about 5 s), running
        // the main looper each time until a dialog appears.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(page.getString(R.string.Message_Dialog_unsupported_deeplink),
                ((TextView) dialog.findViewById(R.id.alertDialog_text)).getText().toString());

        dialog.findViewById(R.id.alertDialog_buttonPositive).performClick();
        // Runs the work the click posted, so the launcher's start is recorded before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(LauncherActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
