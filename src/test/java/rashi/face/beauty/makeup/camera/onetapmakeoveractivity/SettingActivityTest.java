/*
 * Exercises the settings page reached through SettingsEntry.open: its row labels, the Privacy and
 * About pages it starts, their Back buttons, and the country picker whose choice is written to the
 * signed-in account. Each start from one page is caught as a Robolectric intent, and the next page
 * is built from that intent. Work that ends off the main thread is awaited by polling with sleeps
 * and main-looper idles, and each test runs inside a StandIns block that is closed when it ends.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Reads a settings row's left-hand label: the row is found by its id, then its
     * bc_goto_left_text child; a row without that child throws NullPointerException.
     */
    private static String label(SettingActivity settings, int row) {
        return ((TextView) settings.findViewById(row).findViewById(R.id.bc_goto_left_text)).getText().toString();
    }

    /** The Me tab's account page opens the settings; their Privacy row opens the privacy switches under their title. */
    @Test
    public void accountPageOpensSettingsAndPrivacy() throws Exception {
        try (StandIns standIns = new StandIns()) {
            SettingActivity settings = SettingsEntry.open();
            assertEquals(settings.getString(R.string.setting_countries), label(settings, R.id.btn_change_country));
            assertEquals(settings.getString(R.string.setting_notifications), label(settings, R.id.btn_notification_setting));
            assertEquals(settings.getString(R.string.setting_feedback), label(settings, R.id.btn_send_feedback));
            assertEquals(settings.getString(R.string.setting_about), label(settings, R.id.btn_about));

            settings.findViewById(R.id.btn_privacy_setting).performClick();
            Intent opened = shadowOf(settings).getNextStartedActivity();
            PrivacySettingsActivity privacy = Robolectric.buildActivity(PrivacySettingsActivity.class, opened).setup().get();
            ViewGroup list = privacy.findViewById(R.id.item_notify_linearLayout);
            // The privacy list starts empty and is filled later, so this waits up to 1000 rounds
            // of 20 ms for its first child.
            for (int i = 0; i < 1000 && list.getChildCount() == 0; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(privacy.getString(R.string.setting_privacy),
                    ((TextView) privacy.findViewById(R.id.bc_top_bar_title)).getText().toString());
            assertTrue(list.getChildCount() > 0);
        }
    }

    /** The About page and the settings show a Back button, which goes back. */
    @Test
    public void settingsAndAboutGoBackWithTheirButtons() throws Exception {
        try (StandIns standIns = new StandIns()) {
            SettingActivity settings = SettingsEntry.open();
            settings.findViewById(R.id.btn_about).performClick();
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
            // About is checked first, then the settings page itself; the ternary picks each page's
            // own Back button id.
            for (Activity page : new Activity[]{about, settings}) {
                Button back = page.findViewById(page == about ? R.id.aboutBackBtn : R.id.btn_setting_back);
                assertTrue(back.isShown());
                assertEquals(page.getString(R.string.setting_back), back.getText().toString());
                back.performClick();
                // Idling runs any work the click posted before isFinishing is read.
                ShadowLooper.idleMainLooper();
                assertTrue(page.isFinishing());
            }
        }
    }

    /** A signed-in user's country (none on a new install), chosen in the settings (found in the picker, tapped, confirmed), goes to the account; the picker closes and the settings show it. */
    @Test
    public void theCountryChangedInTheSettingsIsShown() throws Exception {
        try (StandIns standIns = new StandIns()) {
            SettingActivity settings = SettingsEntry.open();
            settings.findViewById(R.id.btn_change_country).performClick();
            CountryPickerActivity picker = Robolectric.buildActivity(CountryPickerActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
            ((EditText) picker.findViewById(R.id.country_picker_search_bar)).setText("united");
            ListView list = picker.findViewById(R.id.country_picker_listview);
            // Idling lets the search text typed above filter the list before the adapter is read,
            // so item 0 is the first match for "united".
            ShadowLooper.idleMainLooper();
            // performItemClick needs a view for the row, so the adapter builds one; position and
            // id are both 0.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // The row tap opens a confirmation dialog, and its positive button commits the choice.
            ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_buttonPositive).performClick();
            // The picker finishes only after the account update is answered; this waits up to 500
            // rounds of 20 ms.
            for (int i = 0; i < 500 && !picker.isFinishing(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(picker.isFinishing());
            // A new SettingActivity built from the same intent reads the country afresh, so the
            // value shown comes from the stored account rather than from the old page's views.
            SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class, settings.getIntent()).setup().get();
            // The first match for the search is expected to be United States, shown as the row's
            // right-hand text.
            assertEquals("United States", ((TextView) reopened.findViewById(R.id.btn_change_country).findViewById(R.id.bc_goto_right_text)).getText().toString());
        }
    }
}
