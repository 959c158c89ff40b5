/*
 * Builds a message dialog with only a first button, shows it, and checks the visible texts, which
 * controls are hidden, the empty input, and that one click both runs the callback and dismisses
 * the dialog.
 */
package daltarex.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import daltarex.R;

@RunWith(RobolectricTestRunner.class)
public class SimpleMessageDialogTest {

    @Test
    public void showsTheMessageAndOnlyTheGivenButtonsAndAButtonClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> clicked = new ArrayList<>();
        SimpleMessageDialog dialog = new SimpleMessageDialog.Builder(activity, true)
                .setLayout(SimpleMessageDialog.LayoutType.LAYOUT_TYPE_VERTICAL_BUTTON)
                .setMessage("The live show has ended.", 0xFF000000)
                .setFirstButton(new SimpleMessageDialog.ButtonConfig("OK", v -> clicked.add("ok"), true,
                        SimpleMessageDialog.ButtonConfig.colorTextA))
                .build();
        dialog.show();
        // Runs work that show() posted to the main looper before any view is read.
        ShadowLooper.idleMainLooper();

        assertEquals("The live show has ended.", ((TextView) dialog.findViewById(R.id.MessageDialogMessageText)).getText().toString());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.MessageDialogText1)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.MessageDialogButton1).getVisibility());
        // Only the first button was configured, so the second button and its separator line are
        // gone rather than just blank.
        assertEquals(View.GONE, dialog.findViewById(R.id.MessageDialogButton2).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.separater_line2).getVisibility());
        // No input was typed, so the input text is the empty string, not null.
        assertEquals("", dialog.getInputText());

        // A single click must record exactly one "ok" and close the dialog without further calls.
        dialog.findViewById(R.id.MessageDialogButton1).performClick();
        assertEquals(List.of("ok"), clicked);
        assertFalse(dialog.isShowing());
    }
}
