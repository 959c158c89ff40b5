package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import w.PreferenceView;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {

    /** Settings' Notifications row opens the page, which shows the push switch in its list. */
    @Test
    public void settingsRowOpensThePushSwitch() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_notification_setting).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();

        NotificationSettingsActivity page = Robolectric.buildActivity(NotificationSettingsActivity.class, opened).setup().get();
        ViewGroup list = page.findViewById(R.id.item_notify_linearLayout);
        assertEquals(1, list.getChildCount());
        PreferenceView push = (PreferenceView) list.getChildAt(0);
        assertEquals(page.getString(R.string.push_notifications_events_and_version_updates),
                ((TextView) push.findViewById(R.id.item_goto_left_text)).getText().toString());
        assertTrue(push.isChecked());
    }
}
