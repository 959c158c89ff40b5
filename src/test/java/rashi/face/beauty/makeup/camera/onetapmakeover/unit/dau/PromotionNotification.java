package rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's promotion notifications: leaving the launcher sets the promotion alarm; each time it goes
 * off the app shows the next promotion (the system runs the work its receiver enqueues) and sets the
 * alarm again.
 */
public final class PromotionNotification {
    private PromotionNotification() {
    }

    /** After the launcher was left: the alarm goes off until the app shows the promotion of the link; the intent its tap starts, or null. */
    public static Intent tap(String link) {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (DauPromoteUnit.Notification ignored : DauPromoteUnit.Notification.values()) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                Intent fired = shadowOf(alarm.operation).getSavedIntent();
                if (fired.getComponent() != null && DauPromoteReceiver.class.getName().equals(fired.getComponent().getClassName())) {
                    new DauPromoteService().onHandleWork(fired);
                    break;
                }
            }
            for (Notification shown : shadowOf(manager).getAllNotifications()) {
                Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
                if (link.equals(tap.getDataString())) {
                    return tap;
                }
            }
        }
        return null;
    }
}
