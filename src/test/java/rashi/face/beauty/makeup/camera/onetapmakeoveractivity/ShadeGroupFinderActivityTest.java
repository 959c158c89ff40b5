package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class ShadeGroupFinderActivityTest {

    /** A search of the lipstick shades near a colour answers on the page; the built-in database has no palettes. */
    @Test
    public void findAnswersOnThePage() throws Exception {
        ShadeGroupFinderActivity page = Robolectric.buildActivity(ShadeGroupFinderActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.colorCodeEditText)).setText("FF8800");
        page.findViewById(R.id.executeButton).performClick();

        TextView result = page.findViewById(R.id.resultTextView);
        for (int i = 0; i < 200 && result.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("No data.", result.getText().toString());
    }
}
