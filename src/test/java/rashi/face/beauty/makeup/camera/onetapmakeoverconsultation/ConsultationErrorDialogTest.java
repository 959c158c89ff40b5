/*
 * Checks that ConsultationErrorDialog, built with a message and two listeners through its chained
 * setters, shows the message in its text view and routes the positive button to the close listener
 * and the negative button to the exit listener.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import ui.dialogs.AlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsultationErrorDialogTest {

    @Test
    public void showsTheErrorAndHandsEachButtonToItsListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Clicks are recorded in order, so the final check proves which listener each button
        // reached.
        List<String> clicks = new ArrayList<>();
        AlertDialog dialog = new ConsultationErrorDialog(activity, "brand download failed")
                .setExitListener((di, which) -> clicks.add("exit"))
                .setCloseListener((di, which) -> clicks.add("close"))
                .show();

        assertTrue(dialog.isShowing());
        assertEquals("brand download failed", ((TextView) dialog.findViewById(R.id.alertDialog_text)).getText().toString());
        dialog.findViewById(R.id.alertDialog_buttonPositive).performClick();
        dialog.findViewById(R.id.alertDialog_buttonNegative).performClick();
        // Positive was clicked first, so close leads.
        assertEquals("[close, exit]", clicks.toString());
    }
}
