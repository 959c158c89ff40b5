/*
 * Robolectric test of the consultation country picker: with a brand consultation already
 * activated, it picks the first country, confirms the dialog, and checks that the activity closes,
 * the locale is stored, and activation is cleared.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.torletro.beautycircle.utility.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConsultationCountryActivityTest {

    @Test
    public void aNewCountryIsStoredAndTheBrandMustBeActivatedAgain() throws Exception {
        // No one signed in (another test's account may still be cached): the region is the device's.
        AccountManager.signOut();
        // An activated consultation, as ConsultationModeUnit.initConsultation leaves it.
        QuickLaunchPreferenceHelper.QuickLaunchState.enterBrandMode("brand-1", true);
        PreferenceHelper.setString("CONSULTATION_ACTIVATION_CODE", "brand-1");
        QuickLaunchPreferenceHelper.setBoolean("CONSULTATION_ACTIVATED", true);
        // Checks the starting state, so the final assertFalse shows a change made by the picker.
        assertTrue(ConsultationModeUnit.isActivated());

        Activity activity = Robolectric.buildActivity(ConsultationCountryActivity.class).setup().get();
        // Lets queued main-thread work run before the list is read.
        ShadowLooper.idleMainLooper();
        ListView countries = activity.findViewById(R.id.country_picker_listview);
        // Clicks the first row; the en_US expected later relies on it being the first entry.
        countries.performItemClick(null, 0, 0);
        // Confirms the dialog the click opened, using its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_buttonPositive).performClick();
        // Runs the looper and sleeps 10 ms per round, up to 300 rounds (about 3 s), stopping once
        // the activity is finishing.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertTrue(activity.isFinishing());
        assertEquals("en_US", RegionUtils.getStoredLocale());
        // No server answers the activation: the consultation stays unactivated.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(ConsultationModeUnit.isActivated());
    }
}
