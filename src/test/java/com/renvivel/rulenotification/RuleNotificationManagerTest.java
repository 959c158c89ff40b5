/*
 * Tests RuleNotificationManager with campaigns built as JSON whose dates are counted from the
 * current time. A campaign whose start time has passed is posted as a notification at once, with a
 * content intent that opens DeepLinkActivity with the campaign's link and id, and it is then
 * archived so adding it again is refused. A campaign starting later, or one added while
 * notifications are off, is stored without a notification being posted. Notifications are read
 * back from Robolectric's shadow NotificationManager.
 */
package com.renvivel.rulenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.DeepLinkActivity;

/**
 * The rule-based notifications as the app's start registers them (their store, and the app's push
 * listener showing a campaign when it is due).
 */
@RunWith(RobolectricTestRunner.class)
public class RuleNotificationManagerTest {

    @Before
    public void setUp() {
        // Allowing hours 0 to 24 keeps the result from depending on the hour the test runs.
        RuleNotificationManager.setAllowNotifyHours(0, 24);
        // The manager's settings outlive a test in this process.
        RuleNotificationManager.setDisableNotification(false);
    }

    /**
     * Formats now plus an offset in the minute-precision pattern the campaign dates use.
     */
    private static String at(long offsetMs) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + offsetMs));
    }

    /**
     * One campaign valid for two more days, with a single local date-time rule at the given offset
     * and one message action that opens the launcher link.
     */
    private static String campaign(String id, long startOffsetMs) {
        return "{\"campaignID\":\"" + id + "\",\"campaignVersion\":\"1.0\",\"lastModified\":1,"
                + "\"endDate\":\"" + at(TimeUnit.DAYS.toMillis(2)) + "\","
                + "\"rules\":[{\"ruleType\":\"LocalDateTime\",\"localDateTime\":\"" + at(startOffsetMs) + "\"}],"
                + "\"actions\":[{\"actionType\":\"Message\",\"message\":{\"title\":\"Title " + id + "\",\"body\":\"Body\","
                + "\"url\":\"ymk://action/launcher\"}}]}";
    }

    private static List<Notification> shown() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A due campaign is shown once as a notification that opens its link, then archived. */
    @Test
    public void aDueCampaignIsShownOnceThenArchived() {
        // Starting an hour ago makes the campaign due as soon as it is added.
        assertTrue(RuleNotificationManager.addNotificationCampaign(campaign("due", -TimeUnit.HOURS.toMillis(1))));
        assertEquals(1, shown().size());
        assertEquals("Title due", shadowOf(shown().get(0)).getContentTitle().toString());
        // Reads the intent saved in the notification's PendingIntent.
        Intent open = shadowOf(shown().get(0).contentIntent).getSavedIntent();
        assertEquals(DeepLinkActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ymk://action/launcher", open.getDataString());
        // The campaign id travels in the PushId extra.
        assertEquals("due", open.getStringExtra("PushId"));

        // Shown campaigns stay in the archive, so the same rule is not taken again.
        assertFalse(RuleNotificationManager.addNotificationCampaign(campaign("due", -TimeUnit.HOURS.toMillis(1))));
        // The refused second add posts nothing.
        assertEquals(1, shown().size());
    }

    @Test
    public void aFutureOrDisabledCampaignIsNotShown() {
        // Three hours ahead, the campaign is accepted but not yet due.
        assertTrue(RuleNotificationManager.addNotificationCampaign(campaign("later", TimeUnit.HOURS.toMillis(3))));
        assertTrue(shown().isEmpty());

        // Left on for this test only; setUp turns it off again before the next.
        RuleNotificationManager.setDisableNotification(true);
        // Although already due, it is accepted and stored, but no notification is posted.
        assertTrue(RuleNotificationManager.addNotificationCampaign(campaign("off", -TimeUnit.HOURS.toMillis(1))));
        assertTrue(shown().isEmpty());
    }
}
