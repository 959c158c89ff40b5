/*
 * Opens the mail progress page with no intent extras and nothing queued, and checks that it goes
 * straight to its finished state: the progress bar INVISIBLE, and the information text VISIBLE and
 * showing the done string.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class SendMailProgressActivityTest {

    /** With nothing queued the bar goes and the page says all is sent. */
    @Test
    public void nothingQueuedShowsAllSent() {
        SendMailProgressActivity page = Robolectric.buildActivity(SendMailProgressActivity.class).setup().get();

        // The check requires INVISIBLE exactly; a bar set to GONE would fail it.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.progress_bar).getVisibility());
        TextView message = page.findViewById(R.id.send_mail_information);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(page.getString(R.string.send_mail_done), message.getText().toString());
    }
}
