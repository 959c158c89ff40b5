/*
 * Keeps one exact wake-up alarm per registered brand, set five minutes after that brand's next
 * service start, and stores the registered brand ids through QuickLaunchPreferenceHelper.
 * registerBrand fetches the brand's service hours and the server time together, schedules the
 * alarm, makes sure a PfWorkManager ONE_ON_ONE_REMIND job exists, and adds the id to the stored
 * set. unregisterBrand cancels the alarm, drops the id, and cancels that job once the set is
 * empty. The alarm fires OneOnOneRemindReceiver, which enqueues this service; onHandleWork then
 * runs syncRegistrations, which registers every stored brand again, so each reminder schedules the
 * next one.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.PfSafeJobIntentService;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkMisc;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.heartbeat.PfWorkManager;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.heartbeat.OneOnOneRemindProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;

public class OneOnOneRemindService extends PfSafeJobIntentService {
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance; it is used only
     * to format log output.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return newDateFormat();
        }

        protected SimpleDateFormat newDateFormat() {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        }
    };
    /**
     * One worker thread runs, in submission order, everything subscribed or observed on this
     * scheduler.
     */
    private static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder()
                    .setName("OneOnOneRemindServiceThread")
                    .setPriority(0)
                    .build()));

    /**
     * The intent content is only logged; each job syncs every stored brand, not just the one named
     * in the action.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("OneOnOneRemindService", "onHandleWork");
        Log.d("OneOnOneRemindService", "intent action: " + intent.getAction());
        Log.d("OneOnOneRemindService", "intent extra: " + intent.getExtras());
        syncRegistrations();
    }

    /**
     * Blocks the caller while the default brand is fetched. The pending flag is cleared only
     * together with adding that brand's id, so a failed fetch or a missing default brand leaves it
     * pending for the next sync.
     */
    public static void syncRegistrations() {
        Log.d("OneOnOneRemindService", "");
        // With no pending default brand and an empty set, no network call is made.
        if (!hasRegistrations())
            return;
        if (QuickLaunchPreferenceHelper.isDefaultBrandRemindPending()) {
            try {
                DoNetworkBrand.ListBrandResult listBrandResult = DoNetworkBrand.listBrandsByType(AccountManager.getLocale(), 0, 1, DoNetworkBrand.ListBrandRequestType.SIMPLE).toSingle().blockingGet();
                if (listBrandResult != null && listBrandResult.getDefBrand() != null) {
                    DoNetworkBrand.BrandResult defaultBrand = listBrandResult.getDefBrand();
                    // Runs on the service scheduler so the set is read, extended and written back
                    // in one step, and blockingGet waits for it before the loop below reads the
                    // set.
                    Single.fromCallable(() -> {
                        Set<String> registered = new HashSet<>(QuickLaunchPreferenceHelper.getRemindBrandIds());
                        registered.add(String.valueOf(defaultBrand.getId()));
                        QuickLaunchPreferenceHelper.setDefaultBrandRemindPending(false);
                        QuickLaunchPreferenceHelper.setRemindBrandIds(registered);
                        return true;
                    }).subscribeOn(scheduler).blockingGet();
                }
            } catch (Throwable throwable) {
                Log.e("OneOnOneRemindService", "" + throwable);
            }
        }
        // The set is read after the default brand was added, so that brand is included. Each
        // registerBrand is subscribed but not awaited, so this method returns before the alarms
        // are set, and a failure is logged for that brand alone.
        for (String brandId : QuickLaunchPreferenceHelper.getRemindBrandIds()) {
            try {
                registerBrand(brandId).subscribe(result -> {
                }, throwable -> Log.e("OneOnOneRemindService", "" + throwable));
            } catch (Throwable throwable) {
                Log.e("OneOnOneRemindService", "" + throwable);
            }
        }
    }

    /**
     * Null inputs throw, failing the registerBrand Single. Example: a next start at T milliseconds
     * gives T + 300000, five minutes later.
     */
    private static long computeAlarmTime(final DoNetworkBrand.ServiceHoursResult result, final DoNetworkMisc.ServerTime serverTime) {
        if (result == null || result.getServiceHours() == null) {
            throw new IllegalArgumentException("The ServiceHoursResult is null");
        }
        if (serverTime == null) {
            throw new IllegalArgumentException("The ServerTime is null");
        }
        long nextStart = VideoConsultationUtility.getNextServiceStart(result.getServiceHours(), serverTime.getTimestamp2());
        return nextStart + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    }

    /**
     * zip waits for both requests; if either fails, the Single fails and no alarm or id is stored.
     * The call does nothing until it is subscribed.
     */
    public static final Single<Boolean> registerBrand(final String brandId) {
        Log.d("OneOnOneRemindService", "");
        return Single.zip(DoNetworkBrand.getServiceHoursForBrand(brandId).toSingle(),
                        DoNetworkMisc.fetchServerTime().toSingle(),
                        (serviceHoursResult, serverTime) -> scheduleAndStore(brandId, serviceHoursResult, serverTime))
                .subscribeOn(scheduler)
                .observeOn(scheduler);
    }

    /**
     * The alarm is set only for a positive time, but the id is still added to the stored set.
     * findJob is checked first so only one ONE_ON_ONE_REMIND job is scheduled.
     */
    private static Boolean scheduleAndStore(String brandId, DoNetworkBrand.ServiceHoursResult serviceHoursResult, DoNetworkMisc.ServerTime serverTime) throws Exception {
        long alarmTime = computeAlarmTime(serviceHoursResult, serverTime);
        if (alarmTime > 0) {
            scheduleAlarm(brandId, alarmTime, 0);
        }
        if (PfWorkManager.getInstance().findJob(PfWorkManager.DataType.ONE_ON_ONE_REMIND) == null) {
            PfWorkManager.getInstance().schedule(new OneOnOneRemindProvider());
        }
        Set<String> registered = new HashSet<>(QuickLaunchPreferenceHelper.getRemindBrandIds());
        registered.add(brandId);
        QuickLaunchPreferenceHelper.setRemindBrandIds(registered);

        Log.d("OneOnOneRemindService", brandId + " register success:" + formatTime(alarmTime));
        return true;
    }

    public static final Single<Boolean> unregisterBrand(final String brandId) {
        Log.d("OneOnOneRemindService", "");
        return Single.fromCallable(() -> removeRegistration(brandId))
                .subscribeOn(scheduler)
                .observeOn(scheduler);
    }

    /**
     * cancel matches a PendingIntent built the same way, with this service's receiver class and
     * the brand id as action, so only this brand's alarm is removed.
     */
    private static Boolean removeRegistration(String brandId) throws Exception {
        AlarmManager alarm = (AlarmManager) PfCommon.getContext().getSystemService(ALARM_SERVICE);
        alarm.cancel(createAlarmIntent(brandId));
        Set<String> registered = new HashSet<>(QuickLaunchPreferenceHelper.getRemindBrandIds());
        registered.remove(brandId);
        QuickLaunchPreferenceHelper.setRemindBrandIds(registered);
        if (CollectionUtils.isEmpty(registered)) {
            PfWorkManager.getInstance().cancel(PfWorkManager.DataType.ONE_ON_ONE_REMIND);
        }
        Log.d("OneOnOneRemindService", brandId + "unregister success");
        return true;
    }

    /**
     * The brand id as action keeps each brand's PendingIntent distinct despite the shared request
     * code 0. Reusing the same one for a brand means a new alarm replaces that brand's pending
     * alarm instead of adding another.
     */
    private static PendingIntent createAlarmIntent(String brandId) {
        final Context context = PfCommon.getContext();
        Intent intent = new Intent().setClass(context, OneOnOneRemindReceiver.class);
        intent.setAction(brandId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * RTC_WAKEUP uses wall-clock time and wakes the device. From Android M the alarm is exact even
     * in Doze; below M, setWindow uses maxIdle as the window length, and the only caller passes 0.
     * Any exception from AlarmManager is logged with wtf instead of failing the registration.
     */
    private static void scheduleAlarm(String brandId, long triggerAtTime, long maxIdle) {
        final Context context = PfCommon.getContext();
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        final PendingIntent pendingIntent = createAlarmIntent(brandId);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d("OneOnOneRemindService", "alarm.setExactAndAllowWhileIdle: " + formatTime(triggerAtTime));
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
            } else {
                alarm.setWindow(AlarmManager.RTC_WAKEUP, triggerAtTime, maxIdle, pendingIntent);
            }
        } catch (Throwable tr) {
            Log.wtf("OneOnOneRemindService", tr);
        }
    }

    /**
     * Uses the device's default time zone and locale-neutral US formatting, for example
     * "2024/01/31 09:05:00.000" style output.
     */
    static String formatTime(long timeMillisecond) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillisecond);
        return dateFormat.get().format(calendar.getTime());
    }

    /**
     * Returns true while the default-brand reminder is pending, even if no brand id is stored yet.
     */
    public static boolean hasRegistrations() {
        if (QuickLaunchPreferenceHelper.isDefaultBrandRemindPending()) {
            return true;
        }
        Set<String> registered = QuickLaunchPreferenceHelper.getRemindBrandIds();
        return !CollectionUtils.isEmpty(registered);
    }

    /**
     * Checks only the stored set, not whether an alarm is actually scheduled.
     */
    public static boolean isRegistered(String brandId) {
        return QuickLaunchPreferenceHelper.getRemindBrandIds().contains(brandId);
    }
}
