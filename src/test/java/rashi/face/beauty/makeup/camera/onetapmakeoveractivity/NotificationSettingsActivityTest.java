/*
 * Drives the notification settings page the way a user reaches it, through SettingsEntry.open and
 * the settings' notification row, and checks that toggling the first row of its list reaches the
 * content server read through StandIns.content. Each test runs inside a try-with-resources
 * StandIns block, so the server it reads lives only for that test. Answers to a switch change
 * arrive off the main thread, so both tests poll with short sleeps while idling the main looper
 * until the server's stored value appears.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

import w.PreferenceView;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {

    /** Settings' Notifications page, under its title, turns the push switch off: the content server keeps it. */
    @Test
    public void pushSwitchIsKeptByTheServer() throws Exception {
        try (StandIns standIns = new StandIns()) {
            SettingActivity settings = SettingsEntry.open();
            settings.findViewById(R.id.btn_notification_setting).performClick();
            // The click only records an intent with Robolectric; the page is then built from that
            // same intent, so it gets the extras a real launch would carry.
            Intent opened = shadowOf(settings).getNextStartedActivity();

            NotificationSettingsActivity page = Robolectric.buildActivity(NotificationSettingsActivity.class, opened).setup().get();
            TextView title = page.findViewById(R.id.bc_top_bar_title);
            assertEquals(page.getString(R.string.setting_notifications), title.getText().toString());
            // dark on the page's light bar
            assertEquals(Color.BLACK, title.getCurrentTextColor());
            ViewGroup list = page.findViewById(R.id.item_notify_linearLayout);
            // The push switch is taken to be the list's first child; if the rows are reordered,
            // this cast or the label check below fails.
            PreferenceView push = (PreferenceView) list.getChildAt(0);
            assertEquals(page.getString(R.string.push_notifications_events_and_version_updates),
                    ((TextView) push.findViewById(R.id.item_goto_left_text)).getText().toString());

            push.setChecked(false);
            // getPhoneSwitch returns null until the server has stored a value, so this waits at
            // most 1000 rounds of 20 ms (about 20 s), idling the main looper each round so the
            // background request and its callback can finish.
            for (int i = 0; i < 1000 && standIns.content.getPhoneSwitch("") == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(Boolean.FALSE, standIns.content.getPhoneSwitch(""));
            // One more idle lets any main-thread callback from the server's answer run before the
            // switch state is read.
            ShadowLooper.idleMainLooper();
            assertFalse(push.isChecked());
        }
    }

    /** The push switch turned off and on again before the server answers: the app keeps it on, as it shows. */
    @Test
    public void pushSwitchTurnedBackAtOnceStaysAsShown() throws Exception {
        try (StandIns standIns = new StandIns()) {
            SettingActivity settings = SettingsEntry.open();
            settings.findViewById(R.id.btn_notification_setting).performClick();
            NotificationSettingsActivity page = Robolectric.buildActivity(NotificationSettingsActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();
            PreferenceView push = (PreferenceView) ((ViewGroup) page.findViewById(R.id.item_notify_linearLayout)).getChildAt(0);

            push.setChecked(false);
            push.setChecked(true);
            // This waits for the server to hold TRUE, the second of the two changes, for up to 500
            // rounds of 20 ms.
            for (int i = 0; i < 500 && !Boolean.TRUE.equals(standIns.content.getPhoneSwitch("")); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // A further fixed 25 rounds (about 0.5 s) give a late answer to the first, FALSE,
            // request time to arrive and be handled, so the checks below would catch a switch
            // turned back by that reply.
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(push.isChecked());
            // The stored preference must agree with the switch, not only the view.
            assertTrue(PreferenceHelper.isPushNotificationEnabled());
        }
    }
}
