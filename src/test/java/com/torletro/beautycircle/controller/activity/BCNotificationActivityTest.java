package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torletro.beautycircle.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BCNotificationActivityTest {

    /** Opened without a deep link, the notification screen hands over to the launcher's notifications tab and closes. */
    @Test
    public void withoutDeepLinkOpensTheNotificationsTab() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openNotifications(caller, null);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        BCNotificationActivity trampoline = Robolectric.buildActivity(BCNotificationActivity.class, intent).setup().get();

        Intent main = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(trampoline.getPackageManager().getLaunchIntentForPackage(trampoline.getPackageName()).getComponent(), main.getComponent());
        assertEquals(MainActivity.TabPage.NOTIFICATIONS, main.getSerializableExtra("TabPage"));
        assertTrue(trampoline.isFinishing());
    }
}
