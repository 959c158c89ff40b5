/*
 * Schedules and tracks the promotion notifications posted by DauPromoteService. One preferences
 * store holds the ordinal of the last shown Notification, the last recorded launch time and a
 * version stamp. When the app's major or minor version changes, all three are cleared, so the
 * sequence restarts from A. scheduleFromSource picks 6pm four days after the latest launch, or
 * four days after now once that moment has passed, and sets an alarm aimed at DauPromoteReceiver.
 * Click handling validates the entry name carried by the intent before sending analytics.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.ImmutableSet;
import com.renvivel.analytics.SessionInfo;
import com.pf.common.PfCommon;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.NotificationClick;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKPushNotificationReceivedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VersionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.AppVersionInfo;

/**
 * Object for the "DAU promotion" feature.
 */
public final class DauPromoteUnit {

    private static final String TAG = "DauPromoteUnit";

    /**
     * Holds the launch time as a decimal string of epoch milliseconds.
     */
    private static final String KEY_LAST_LAUNCH_TIME = "KEY_LAST_LAUNCH_TIME";
    /**
     * Ordinal of the last shown Notification; when it is missing, none has been shown and it reads
     * as -1.
     */
    private static final String KEY_LAST_SHOW_INDEX = "KEY_LAST_SHOW_INDEX";
    /**
     * Version stamp computed as major*10000 + minor*100, which the other keys belong to.
     */
    private static final String KEY_LAST_SHOW_VERSION = "KEY_LAST_SHOW_VERSION";

    /**
     * Tag extra on the alarm intent; isFromPromote accepts only the value "DauPromoteUnit".
     */
    private static final String INTENT_EXTRA_NOTIFICATION = "INTENT_EXTRA_NOTIFICATION";
    /**
     * Carries Notification.name() into the activity intent for onNotificationClicked.
     */
    private static final String INTENT_EXTRA_NOTIFICATION_NAME = "INTENT_EXTRA_NOTIFICATION_NAME";

    /**
     * Window in which the alarm may be delivered.
     */
    private static final long windowMillis = TimeUnit.MINUTES.toMillis(30);

    private static final PreferencesWrapper prefs = new PreferencesWrapper("DauPromoteUnit");


    /**
     * Keys cleared by syncVersion when the stamp changes; the set includes the stamp itself, which
     * is rewritten right after.
     */
    private static final Set<String> resetKeys =
            ImmutableSet.of(KEY_LAST_SHOW_INDEX, KEY_LAST_LAUNCH_TIME, KEY_LAST_SHOW_VERSION);


    /**
     * When nextNotification returns null, no alarm is set and the chain of promotions stops until
     * a version change resets the index.
     */
    public static void scheduleFromSource(String source) {
        Notification next = nextNotification();
        if (next != null) {
            Calendar now = Calendar.getInstance();

            // Get latest launch time
            Calendar setting = getLatestLaunchTime();

            /*
              The notification will appear at 6pm on 4 days after latest launch.
              If the latest launch is at 5pm on Monday, the notification will appear
              at 6pm on the next Friday.
            */
            Calendar atEvening = atEveningOffsetDays(setting, 4);

            // If the 6pm on 4 days after latest launch has already passed,
            if (atEvening.compareTo(now) < 0) {
                /*
                  Regard now as latest launch.
                  If now is 9pm on Saturday, the notification will appear
                  at 6pm on the next Wednesday.
                */
                atEvening = atEveningOffsetDays(now, 4);
            }

            // If already launched on the date of atEvening,
            if (wasLaunchedOn(atEvening)) {
                // Add 1 more day to the date of atEvening
                atEveningOffsetDays(atEvening, 1);
            }

            formatTime(atEvening);

            // atEvening was moved in place by atEveningOffsetDays, including the extra day when a
            // launch already falls on that date.
            setAlarm(atEvening);
        }
    }

    private static void setAlarm(Calendar atEvening) {
        Context context = PfCommon.getContext();
        Intent i = new Intent(context, DauPromoteReceiver.class)
                .putExtra(INTENT_EXTRA_NOTIFICATION, "DauPromoteUnit");
        // Request code 0 and the same target class give the same PendingIntent each time, so a new
        // schedule replaces any earlier pending alarm rather than adding one.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | 0x2);
        setAlarmAt(AlarmManager.RTC_WAKEUP, atEvening.getTimeInMillis(), pendingIntent);
    }

    /**
     * Schedules the AlarmManager.
     *
     * @param rtcType       The RTC type. RTC_WAKEUP means waking up when idle.
     * @param triggerAtMs   The time in millisecond.
     * @param pendingIntent The PendingIntent.
     */
    private static void setAlarmAt(
            int rtcType,
            long triggerAtMs,
            @NonNull PendingIntent pendingIntent) {
        String dateTimeInstance =
                SimpleDateFormat.getDateTimeInstance().format(new Date(triggerAtMs));
        Log.d(TAG, "the notification will show at " + dateTimeInstance, new NotAnError());
        AlarmManager alarmManager = (AlarmManager) PfCommon.getContext().getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, setWindow lets delivery fall anywhere in the 30 minutes after
        // triggerAtMs; older versions use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // requireNonNull turns a missing AlarmManager into an exception that the catch
                // logs, so scheduling fails without crashing the caller.
                Objects.requireNonNull(alarmManager).setWindow(rtcType, triggerAtMs, windowMillis, pendingIntent);
            } catch (Throwable t) {
                Log.wtf(TAG, t);
            }
        } else {
            try {
                Objects.requireNonNull(alarmManager).set(rtcType, triggerAtMs, pendingIntent);
            } catch (Throwable t) {
                Log.wtf(TAG, t);
            }
        }
    }

    /**
     * Mutates and returns the same Calendar. Example: Monday 17:05:30.250 plus 4 days becomes
     * Friday 18:00:00.250, because milliseconds are not cleared.
     */
    private static Calendar atEveningOffsetDays(Calendar current, int offsetDays) {
        // Add offset days.
        // If DST takes into effect, the duration between two dates may have only 23 hours.
        current.add(Calendar.DATE, offsetDays);

        // Set time to 6pm
        current.set(Calendar.HOUR_OF_DAY, 18);
        current.clear(Calendar.MINUTE);
        current.clear(Calendar.SECOND);

        return current;
    }


    @Nullable
    static Notification nextNotification() {
        // Syncs the version stamp first, so an index saved under an earlier app version does not
        // block the sequence.
        syncVersion();

        // Example: with nothing saved, -1 + 1 = 0 gives A; once C (ordinal 2) is saved, 3 is past
        // the three values and null is returned.
        int next = prefs.getInt(KEY_LAST_SHOW_INDEX, -1) + 1;
        return next < Notification.values().length
                ? Notification.values()[next]
                : null;
    }

    private static void syncVersion() {
        VersionUtils.Version version = VersionUtils.parseVersion(AppVersionInfo.getVersionName());
        int savedVer = prefs.getInt(KEY_LAST_SHOW_VERSION, -1);
        // Patch digits are ignored: 5.12.3 and 5.12.7 both give 51200, while 5.13.0 gives 51300
        // and triggers a reset.
        int nextVer = version.major * 10000 + version.minor * 100;

        // A first run has no stamp and reads -1, so it also clears the keys and stores the current
        // stamp.
        if (savedVer != nextVer) {
            prefs.removeAllKeys(resetKeys);
            prefs.putIntAndCommit(KEY_LAST_SHOW_VERSION, nextVer);
        }
    }

    static void saveLastShowIndex(int index) {
        prefs.putIntAndCommit(KEY_LAST_SHOW_INDEX, index);
    }

    public static void onNotificationClicked(@Nullable final Intent intent) {
        if (intent == null) {
            return;
        }

        // Checked before valueOf, which would throw on a name outside the enum.
        if (!hasValidNotificationName(intent)) {
            return;
        }

        Notification notification = Notification.valueOf(intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_NAME));

        BaseEvent.recordPushNotification(notification.initialId);
        SessionInfo.onPushNotification(notification.initialId);
        new NotificationClick(null, YMKPushNotificationReceivedEvent.Provider.APP.getName(), notification.initialId).send();
    }

    static boolean isFromPromote(@NonNull Intent intent) {
        return intent.hasExtra(INTENT_EXTRA_NOTIFICATION)
                && "DauPromoteUnit".equals(intent.getStringExtra(INTENT_EXTRA_NOTIFICATION));
    }

    private static boolean hasValidNotificationName(@NonNull Intent intent) {
        String notificationName = intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_NAME);
        return !TextUtils.isEmpty(notificationName) && isKnownNotification(notificationName);
    }

    /**
     * Compares exact, case-sensitive constant names, the same form valueOf requires.
     */
    private static boolean isKnownNotification(String notificationName) {
        for (Notification candidate : Notification.values()) {
            if (candidate.name().equals(notificationName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the app-wide last launch from PreferenceHelper, not the time this unit stores; an
     * empty value means false.
     */
    private static boolean wasLaunchedOn(Calendar curr) {
        String latestLaunchTime = PreferenceHelper.getLastLaunchTime();
        if (TextUtils.isEmpty(latestLaunchTime)) {
            return false;
        }

        Calendar lastest = Calendar.getInstance();
        lastest.setTimeInMillis(Long.valueOf(latestLaunchTime));
        return isSameDay(lastest, curr);
    }

    /**
     * Compares only year, month and date, so 00:01 and 23:59 of one day count as the same day.
     */
    private static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            return false;
        }

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE);
    }

    /**
     * Sets both the entry name read back on click and the entry's deep link as the intent's data
     * URI.
     */
    static void putNotificationExtras(Intent intent, Notification notification) {
        intent.putExtra(INTENT_EXTRA_NOTIFICATION_NAME, notification.name())
                .setData(Uri.parse(notification.deeplink));
    }

    /**
     * @return user friendly print for Calendar
     */
    private static String formatTime(Calendar calendar) {
        if (calendar != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locales.getDefaultLocale());
            return sdf.format(calendar.getTime());
        }
        return "";
    }

    public static void recordLaunchTime() {
        Calendar now = Calendar.getInstance();
        saveLaunchTime(String.valueOf(now.getTimeInMillis()));
    }

    private static void saveLaunchTime(String time) {
        prefs.putStringAndCommit(KEY_LAST_LAUNCH_TIME, time);
    }

    /**
     * Starts at now, so when nothing is stored or the text fails to parse, the current time stands
     * as the latest launch; for example, Long.valueOf("") throws and is caught below.
     */
    private static Calendar getLatestLaunchTime() {
        Calendar latestTime = Calendar.getInstance();
        try {
            latestTime.setTimeInMillis(Long.valueOf(readLaunchTimeString()));
        } catch (Exception e) {
            Log.e(TAG, "getLatestLaunchTime() fail, e=" + e);
        }
        return latestTime;
    }

    private static String readLaunchTimeString() {
        return prefs.getString(KEY_LAST_LAUNCH_TIME, "");
    }

    /**
     * Declaration order is the show order, because the stored index is the ordinal; reordering or
     * inserting constants shifts which entry a saved index points to.
     */
    public enum Notification {
        A("app_1", R.string.dau_promotion_a, "ymk://action/trymakeupcamlooks/?Guid=thumb_live_1"),
        B("app_2", R.string.dau_promotion_b, "ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03"),
        C("app_3", R.string.dau_promotion_c, "ymk://extra/NATURAL_LOOKS?categoryId=7420059");

        /**
         * initialId tags the entry in analytics events, contentRes is its body text and deeplink
         * is set as the tapped intent's data.
         */
        public final String initialId;
        public final int contentRes;
        public final String deeplink;

        Notification(String initialId, int contentRes, String deeplink) {
            this.initialId = initialId;
            this.contentRes = contentRes;
            this.deeplink = deeplink;
        }
    }
}
