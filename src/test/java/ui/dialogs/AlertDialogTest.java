/*
 * Checks that the styled alert dialog builder puts the title and message into their own text views
 * and shows the buttons container. It also checks that clicking the positive button gives the
 * listener BUTTON_POSITIVE as its `which` value and then closes the dialog.
 */
package ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.pf.common.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

    @Test
    public void titleMessageAndButtonsGoToTheirViews() {
        // setup() takes the activity through create, start and resume, so the dialog has a live
        // window to attach to when show() is called.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> clicked = new ArrayList<>();
        AlertDialog dialog = new AlertDialog.StyledBuilder(activity)
                .setTitle("Title")
                .setMessage("Message")
                .setPositiveButtonText("OK", (d, which) -> clicked.add(which))
                .show();

        assertTrue(dialog.isShowing());
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.alertDialog_title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.alertDialog_text)).getText().toString());
        View positive = dialog.findViewById(R.id.alertDialog_buttonPositive);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.alertDialog_buttonsContainer).getVisibility());
        // performClick runs the click listener on this thread before it returns, so the recorded
        // button and the dialog's showing state can be checked on the next lines.
        positive.performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicked);
        assertFalse("a button click dismisses the dialog", dialog.isShowing());
    }
}
