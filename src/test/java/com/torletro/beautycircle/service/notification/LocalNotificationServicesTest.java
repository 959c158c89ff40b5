package com.torletro.beautycircle.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torletro.beautycircle.controller.activity.DeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServicesTest {

    /**
     * A signed-in user of a brand's live shows: coming back to the launcher asks the live service
     * for the shows' notifications and sets an alarm for each; when it goes off, the notification
     * shows and opens the brand's schedule. It keeps its own tag, so the app's other
     * notifications (their ids from PushIdGenerator, 1 on) do not replace it.
     */
    @Test
    public void aBrandsShowIsAnnouncedWhenItsAlarmGoesOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            long start = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);
            standIns.live.addNotification(1L, 5L, "Spring looks", start, 10, "Starts in 10 minutes");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
            assertTrue(AppSignIn.logIn(launcher.get(), "ann@example.com", "secret1"));

            // Back on the launcher, its start asks for the live notifications (work the system runs).
            launcher.pause().stop().restart().start().resume();
            new LocalNotificationServices().onHandleWork(new Intent("com.torletro.beautycircle.service.notification.REQUEST"));
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = null;
            for (int i = 0; i < 250 && (alarm = liveAlarm(alarms)) == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertNotNull(alarm);
            assertEquals(start - TimeUnit.MINUTES.toMillis(10), alarm.triggerAtTime, TimeUnit.SECONDS.toMillis(1));

            // The alarm goes off.
            app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < 250 && shadowOf(manager).getNotification("livealarm", 1) == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            Notification shown = shadowOf(manager).getNotification("livealarm", 1);
            assertNotNull(shown);
            assertEquals("Spring looks", shadowOf(shown).getContentTitle().toString());
            assertEquals("Starts in 10 minutes", shadowOf(shown).getContentText().toString());
            Intent open = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(DeepLinkActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("ybc://liveepg?BRAND_USER_ID=5", open.getDataString());

            // Another notification of the app with id 1 leaves it.
            manager.notify(1, new Notification());
            assertNotNull(shadowOf(manager).getNotification("livealarm", 1));
        }
    }

    /** The alarm set for the live notification (the app sets others, e.g. the promotion's). */
    private static ShadowAlarmManager.ScheduledAlarm liveAlarm(AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && LocalNotificationReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
