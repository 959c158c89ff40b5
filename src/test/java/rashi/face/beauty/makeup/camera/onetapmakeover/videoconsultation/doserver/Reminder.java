package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationRedirectActivity;

/**
 * The consultation's reminder, the way into the consultation the app gives a user: the launcher's
 * start has the reminders synced (OneOnOneRemindService, work the system runs), which on a new
 * install sets the alarm of the default brand's next service hours; when the alarm goes off the
 * app shows the reminder notification, and tapping it opens the consultation, which routes the
 * user (a customer to the brand wall, an advisor to the advisor menu).
 */
public final class Reminder {
    private Reminder() {
    }

    /** After the launcher's start (the stand-ins up): the screen the reminder notification opens. */
    public static Activity open() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The system runs the sync that the launcher's start enqueued (JobIntentService keeps its
        // enqueuer, with the first test's JobScheduler, in static state, so that is not looked at).
        new OneOnOneRemindService().onHandleWork(new Intent());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
                Intent intent = shadowOf(scheduled.operation).getSavedIntent();
                if (intent.getComponent() != null && OneOnOneRemindReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                    return scheduled;
                }
            }
            return null;
        });
        assertNotNull("the reminder's alarm is set", alarm);

        // The alarm goes off: the reminder shows.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = waitFor(() -> {
            for (Notification shown : shadowOf(manager).getAllNotifications()) {
                if (shown.contentIntent != null && VideoConsultationRedirectActivity.class.getName().equals(last(shown).getComponent().getClassName())) {
                    return shown;
                }
            }
            return null;
        });
        assertNotNull("the reminder is shown", reminder);

        // The user taps it.
        return next(open(last(reminder)));
    }

    /**
     * The screen the activity started next (waited for), built as the system starts it: a link
     * (a VIEW intent with no class) goes to the screen that declares it.
     */
    public static Activity next(Activity from) throws InterruptedException {
        Intent next = waitFor(() -> shadowOf(from).getNextStartedActivity());
        assertNotNull("a screen is started", next);
        return open(next);
    }

    /** Opens the intent (a declared link or a screen's intent) as the system does. */
    public static Activity open(Intent intent) {
        if (intent.getComponent() == null) {
            ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("a screen takes " + intent.getData(), taker);
            intent = new Intent(intent).setClassName(taker.activityInfo.packageName, taker.activityInfo.name);
        }
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    private static Intent last(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the supplier gives something, or 8 s pass (then null). */
    public static <T> T waitFor(Supplier<T> supplier) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return supplier.get();
    }

    /** Runs the main looper until the view shows the text (laid out at a phone's size), or 8 s pass. */
    public static boolean waitFor(View root, String text) throws InterruptedException {
        return waitFor(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return shows(root, text) ? Boolean.TRUE : null;
        }) != null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
