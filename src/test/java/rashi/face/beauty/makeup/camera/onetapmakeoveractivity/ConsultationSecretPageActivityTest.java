/*
 * Checks the consultation secret page under Robolectric. A brand mode and an expiry time are put
 * in the static QuickLaunchState before the activity is built, so its setup sees them. A future
 * expiry shows the brand, the date and the device text, while a past expiry raises a dialog whose
 * title carries the expiry date.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchState;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConsultationSecretPageActivityTest {

    /**
     * Reads a TextView's text by id; the cast fails if the id names another kind of view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheConsultationsBrandExpiryAndDevice() {
        QuickLaunchState.enterBrandMode("brand-1", true);
        long expiry = 4116844800000L; // 2100-06-15
        QuickLaunchState.setConsultationExpiredTime(expiry);

        Activity activity = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();

        assertEquals("brand-1", text(activity, R.id.consultationBrandID));
        // Only the prefix is checked, since the default time zone can move the day that is shown.
        assertTrue(text(activity, R.id.consultationExpiredDate).startsWith("2100/06/1"));
        assertEquals(ConsultationModeUnit.getMailContent(), text(activity, R.id.consultationDeviceID));
    }

    @Test
    public void anExpiredConsultationIsRefused() {
        QuickLaunchState.enterBrandMode("brand-1", true);
        long expiry = 1592179200000L; // 2020-06-15
        QuickLaunchState.setConsultationExpiredTime(expiry);

        Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup();

        // The date is formatted with the same pattern and the default locale and zone, so the
        // expected text matches in whatever zone the test runs.
        String date = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(expiry);
        String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_title)).getText().toString();
        assertTrue(title, title.contains(date));
    }
}
