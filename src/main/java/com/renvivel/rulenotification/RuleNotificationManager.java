/*
 * Static coordinator for rule-based notifications. It holds a pending and an archive
 * CampaignStore, settings in a preferences store, and a Scheduler created on first use. Campaigns
 * arrive through addNotificationCampaign, updateCampaigns or fetchCampaigns, and each path ends in
 * invokeNotification. Under a shared lock, invokeNotification moves showable campaigns to the
 * archive and hands them to pushListener, drops expired ones, and asks the scheduler for the next
 * wake-up. init must run first: until then, invokeNotification and addNotificationCampaign return
 * without acting.
 */
package com.renvivel.rulenotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.push.PfPushProviders;
import com.pf.common.push.PushManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RuleNotificationManager {
    /**
     * Guards scheduler creation, invokeNotification and both schedule bodies. Java monitors are
     * reentrant, so schedule called from inside invokeNotification can take the lock again.
     */
    private final static Object lock = new Object();
    private static Scheduler scheduler;

    private interface Scheduler {
        void schedule();
        boolean isRuleIntent(Intent intent);
    }

    /**
     * WorkScheduler only when both the device API level and the app's target SDK are N or higher;
     * otherwise AlarmScheduler.
     */
    private static Scheduler createScheduler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && PfCommon.getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            Log.d(TAG, " create AlarmSchedulerTargetN");
            return new WorkScheduler();
        } else {
            Log.d(TAG, " create AlarmSchedulerDefault");
            return new AlarmScheduler();
        }
    }

    public static final String TAG = NotificationNetworkReceiver.TAG;

    private static final PreferencesWrapper prefs = new PreferencesWrapper("NotificationEnvironment");
    private static CampaignStore campaignStore;
    private static CampaignStore archiveStore;

    /**
     * Creates fresh store handles on every call and forces a scheduling pass at once.
     */
    public static void init() {
        campaignStore = new CampaignStore("NotificationRules");
        archiveStore = new CampaignStore("NotificationRulesArchive");
        Log.d(TAG, "Invoke Notification from init");
        invokeNotification(true);
    }

    private static PushManager.PushHandler pushListener;

    public static void setPushListener(PushManager.PushHandler listener) {
        pushListener = listener;
    }

    private static final String RULE_PARAM_APP_LAST_USE_STAMP = "RULE_PARAM_APP_LAST_USE_STAMP";

    public static void setLastUseStamp(long stamp) {
        long oldStamp = getLastUseStamp();
        // An unchanged stamp is a no-op; a new one is saved, then campaigns are re-evaluated and
        // rescheduled.
        if (oldStamp != stamp ) {
            prefs.putLong(RULE_PARAM_APP_LAST_USE_STAMP, stamp);
            Log.d(TAG, "Invoke Notification from setLastUseStamp ("+ DateUtils2.formatDateTime(new Date(stamp)) + ")");
            invokeNotification(true);
        }
    }

    public static long getLastUseStamp() {
        return  prefs.getLong(RULE_PARAM_APP_LAST_USE_STAMP, 0);
    }

    private static final String RULE_PARAM_APP_DISABLE_NOTIFICATION = "RULE_PARAM_APP_DISABLE_NOTIFICATION";

    public static void setDisableNotification(boolean value) {
        Log.d(TAG, "Set DisableNotification ("+value+")");
        if (isNotificationDisabled() != value) {
            prefs.putBoolean(RULE_PARAM_APP_DISABLE_NOTIFICATION, value);
            invokeNotification(true);
        }
    }

    public static boolean isNotificationDisabled() {
        return prefs.getBoolean(RULE_PARAM_APP_DISABLE_NOTIFICATION, false);
    }

    private static final String RULE_PARAM_ALLOW_NOTIFY_START_HOUR = "RULE_PARAM_ALLOW_NOTIFY_START_HOUR";
    private static final String RULE_PARAM_ALLOW_NOTIFY_END_HOUR   = "RULE_PARAM_ALLOW_NOTIFY_END_HOUR";

    public static void setAllowNotifyHours(int startHour, int endHour) {
        // Invalid ranges are ignored silently. start == end is accepted, but then no hour passes
        // isInAllowHour. An end of 24 allows hours up to 23. No re-evaluation runs here, so new
        // hours apply from the next invokeNotification.
        if (startHour < 0 || startHour>24 || endHour < 0 || endHour>24 || startHour > endHour)
            return;
        Log.d(TAG, "Set Allow Notify Hour ("+startHour+"-"+endHour +")");
        prefs.putInt(RULE_PARAM_ALLOW_NOTIFY_START_HOUR, startHour);
        prefs.putInt(RULE_PARAM_ALLOW_NOTIFY_END_HOUR, endHour);
    }

    public static int getAllowStartHour() {
        // With the defaults 8 and 22, hours 8 through 21 are allowed.
        return prefs.getInt(RULE_PARAM_ALLOW_NOTIFY_START_HOUR, 8);
    }

    public static int getAllowEndHour() {
        return prefs.getInt(RULE_PARAM_ALLOW_NOTIFY_END_HOUR, 22);
    }

    private static final String LAST_MODIFIED = "LAST_MODIFIED";
    public static void setLastModified(long stamp){
        prefs.putLong(LAST_MODIFIED, stamp);
    }

    public static long getLastModified() {
        return prefs.getLong(LAST_MODIFIED, 0);
    }

    public static void updateLastModified(final NotificationCampaign campaign) {
        // Keeps the highest stamp seen, so the stored value never goes down.
        if (campaign.lastModified > getLastModified()) {
            setLastModified(campaign.lastModified);
        }
    }

    /**
     * Returns false when not initialised, when the JSON gives no campaign or an empty ID, or when
     * the campaign is already archived. It returns true otherwise, including when an invalid
     * campaign is only removed.
     */
    public static boolean addNotificationCampaign(String ruleString) {
        if (campaignStore == null) {
            return false;
        }
        NotificationCampaign campaign = Model.fromJson(NotificationCampaign.class, ruleString);
        if (campaign == null || TextUtils.isEmpty(campaign.campaignID)) {
            return false;
        }

        String name = "Add Campaign: " + campaign.toSummary();
        Toasts.showDebug(name);
        Log.d(TAG, name);

        // Archived campaigns have already been handed to the push listener, so a campaign is never
        // re-added once shown.
        if (archiveStore.containsCampaign(campaign.campaignID)) {
            Log.d(TAG, "Ignore displayed campaign: "+campaign.campaignID);
            return false;
        }

        if (campaign.isValid()) {
            campaignStore.addCampaign(campaign);
        } else if (!TextUtils.isEmpty(campaign.campaignID)) {
            campaignStore.removeCampaign(campaign.campaignID);
        }
        updateLastModified(campaign);
        Log.d(TAG, "Invoke Notification from addNotificationCampaign");
        invokeNotification(true);
        return true;
    }

    /**
     * Uses the hour of day in the default time zone, and the end hour is exclusive: with 8–22,
     * 21:59 passes and 22:00 does not.
     */
    static boolean isInAllowHour(Date datetime) {
        Calendar now = Calendar.getInstance();
        now.setTime(datetime);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        return (hour >= getAllowStartHour() && hour < getAllowEndHour());
    }

    // if exceed end-hour, adjust to next day
    static Date adjustToAllowHour(Date datetime) {
        // With 8–22: 23:10 is moved to hour 8 with a day offset of 1, 06:30 to hour 8 with a day
        // offset of 0, and 14:00 is returned unchanged.
        Calendar now = Calendar.getInstance();
        now.setTime(datetime);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        if (hour >= getAllowEndHour()) {
            return DateUtils2.atDayAndHour(datetime, 1, getAllowStartHour());
        } else if (hour < getAllowStartHour()) {
            return DateUtils2.atDayAndHour(datetime, 0, getAllowStartHour());
        }
        return datetime;
    }

    static void invokeNotification(boolean forceSetupAlarm) {
        // Runs whole under the lock so two callers, such as the worker and a network broadcast,
        // cannot both show the same campaign.
        synchronized (lock) {
            if (campaignStore == null)
                return;

            if (scheduler == null) {
                scheduler = createScheduler();
            }

            Collection<NotificationCampaign> allCampaigns = campaignStore.getAllCampaigns();
            Date date = new Date(System.currentTimeMillis());
            // Checked once per pass. Outside allowed hours nothing is shown, but expired campaigns
            // are still removed.
            boolean isInAllowHour = isInAllowHour(date);
            if (!isInAllowHour) {
                Log.d(TAG, "Invoked Result: Not in Allow Hour("+getAllowStartHour()+"-"+getAllowEndHour()+"), Now("+ DateUtils2.formatDateTimeLegacy(date) +")");
            }

            int invoked = 0;
            int expired = 0;
            for (NotificationCampaign campaign : allCampaigns) {
                // Removing from pending before archiving means a campaign sits in at most one
                // store. pushListener is non-null here because canShowCampaign checks it.
                if (isInAllowHour && canShowCampaign(campaign)) {
                    // move to archive
                    campaignStore.removeCampaign(campaign.campaignID);
                    archiveStore.addCampaign(campaign);
                    pushListener.handleMessage(PfPushProviders.RuleBased, PfCommon.getContext(), campaign);
                    ++invoked;
                } else if (campaign.isExpired()) {
                    campaignStore.removeCampaign(campaign.campaignID);
                    ++expired;
                }
            }

            // Without force or a change to the store, the existing alarm or work request is left
            // as it is.
            if (forceSetupAlarm || invoked > 0 || expired > 0) {
                scheduler.schedule();
            }
            Log.d(TAG, "Invoked Result: total("+allCampaigns.size()+"), invoked("+invoked+"), expired("+expired+"), force("+forceSetupAlarm+")" );
        }
    }

    private static boolean canShowCampaign(NotificationCampaign campaign) {
        // The disable setting overrides every campaign. With no push listener set, nothing is
        // shown and campaigns stay pending.
        if (isNotificationDisabled()) {
            return false;
        }
        if (campaign != null && campaign.isEligible() && pushListener != null) {
            Log.d(TAG, "Show Campaign: " + campaign.toSummary());
            return true;
        }
        return false;
    }

    /**
     * Returns the earliest future rule date among non-expired campaigns, or null. A past rule date
     * counts only outside allowed hours. There adjustToAllowHour returns the start of the next
     * allowed window.
     */
    static Date findNextTime(Collection<NotificationCampaign> allCampaigns, long currentTime) {
        Date currentDateTime = new Date(currentTime);
        Date nextDateTime = null;
        for (NotificationCampaign campaign : allCampaigns) {
            final Date ruleDate = campaign.getLatestRuleDate();
            if (campaign.isExpired() || ruleDate == null) {
                continue;
            }
            // Only strictly later dates count as future, and the earliest one wins.
            if (ruleDate.getTime() > currentTime) {
                if (nextDateTime == null || nextDateTime.after(ruleDate)) {
                    nextDateTime = ruleDate;
                }
            } else if (!isInAllowHour(currentDateTime)){
                Date nextHour = adjustToAllowHour(currentDateTime);
                if (nextDateTime == null || nextDateTime.after(nextHour)) {
                    nextDateTime = nextHour;
                }
            }
        }
        return nextDateTime;
    }

    /**
     * ORs the Wi-Fi flags of non-expired campaigns whose rule date is missing or already past, so
     * two campaigns with 0x4 and 0x1 give 0x5. Future-dated campaigns rely on the time-based
     * wake-up instead. A date exactly equal to currentTime counts in neither this method nor
     * findNextTime.
     */
    static int computeNetworkFlags(Collection<NotificationCampaign> allCampaigns, long currentTime) {
        int listenFlag = NotificationNetworkReceiver.NETWORK_LISTEN_NONE;
        for (NotificationCampaign campaign : allCampaigns) {
            final Date ruleDate = campaign.getLatestRuleDate();
            if (campaign.isExpired()) {
                continue;
            }
            if (ruleDate == null || ruleDate.getTime() < currentTime) {
                listenFlag |= campaign.getWifiFlags();
            }
        }
        return  listenFlag;
    }

    public static void updateCampaigns(Collection<NotificationCampaign> allCampaigns) {
        // Null campaigns, null IDs and archived IDs are skipped. Unlike addNotificationCampaign,
        // isValid is not checked, and addCampaign still keeps a newer stored copy.
        for (NotificationCampaign campaign : allCampaigns) {
            if (campaign != null && campaign.campaignID != null &&
                    archiveStore.getCampaign(campaign.campaignID) == null) {
                campaignStore.addCampaign(campaign);
                updateLastModified(campaign);
            }
        }
        Log.d(TAG, "Invoke Notification from updateCampaigns");
        invokeNotification(true);
    }

    public static void fetchCampaigns(HttpRequest request) {
        // Asynchronous: updateCampaigns runs only once the fetch task delivers its list.
        NetworkTask.fetchCampaigns(request).then(new PromisedTask<List<NotificationCampaign>, Void, Void>() {
            @Override
            protected Void run(final List<NotificationCampaign> allCampaigns) throws TaskError {
                updateCampaigns(allCampaigns);
                return null;
            }
        });
    }

    public static boolean handleIntent(Intent intent) {
        synchronized (lock) {
            // Creates the scheduler lazily, so this works before init. With WorkScheduler the
            // result is always false.
            if (scheduler == null) {
                scheduler = createScheduler();
            }
            return scheduler.isRuleIntent(intent);
        }
    }

    private static class AlarmScheduler implements Scheduler {
        /**
         * Delivery window handed to setWindow: the alarm may fire up to five minutes after the
         * target time.
         */
        private final static long windowMillis = TimeUnit.MINUTES.toMillis(5);
        /**
         * Static record of set alarms, so cancelAlarms can cancel each one on the next pass.
         */
        private final static Collection<PendingIntent> scheduledIntents = new HashSet<>();

        @Override
        public void schedule() {
            if (campaignStore == null)
                return;

            synchronized (lock) {
                // Cancelling also resets the listen flags to NONE. They stay that way only until
                // the end of this locked block.
                cancelAlarms();
                Collection<NotificationCampaign> allCampaigns = campaignStore.getAllCampaigns();

                final long now = System.currentTimeMillis();
                Log.d(TAG, String.format("Setup Alarm, Now(%s)",
                        DateUtils2.formatDateTime(new Date(now))));
                Date nextTime = findNextTime(allCampaigns, now);
                if (nextTime != null) {
                    final Context context = PfCommon.getContext();
                    // Request code 0 and the same component give the same PendingIntent identity
                    // on every pass, and FLAG_UPDATE_CURRENT refreshes its extra.
                    PendingIntent intent = PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent(context, NotificationAlarmReceiver.class).putExtra(
                                    "INTENT_EXTRA_RULED_NOTIFICATION", TAG),
                            PendingIntent.FLAG_ONE_SHOT |
                                    PendingIntent.FLAG_UPDATE_CURRENT |
                                    0x2);
                    // RTC_WAKEUP uses wall-clock time and wakes the device.
                    setAlarm(AlarmManager.RTC_WAKEUP, nextTime.getTime(), intent);
                    Log.d(TAG, "   - Setup Time Alarm = (" + DateUtils2.formatDateTime(nextTime) +
                            ")");
                } else {
                    Log.d(TAG, "   - Setup Time Alarm = No Time Alarm");
                }


                // Computed from the same snapshot and the same now as the time alarm, so the two
                // triggers stay consistent.
                int listenFlags = computeNetworkFlags(allCampaigns, now);
                NotificationNetworkReceiver.setListenFlags(listenFlags);
                Log.d(TAG, String.format("   - Setup Network Alarm = (0x%08x): %s",
                        listenFlags,
                        NotificationNetworkReceiver.describeFlags(listenFlags)));
                Log.d(TAG, "Setup Alarm, Done");
            }
        }

        @Override
        public boolean isRuleIntent(Intent intent) {
            // The extra's value must equal TAG; the key alone is not enough.
            return intent.hasExtra("INTENT_EXTRA_RULED_NOTIFICATION") &&
                    TAG.equals(intent.getStringExtra(
                            "INTENT_EXTRA_RULED_NOTIFICATION"));
        }

        private void setAlarm(int type, long triggerAtMillis, PendingIntent operation) {
            AlarmManager alarmMgr = (AlarmManager)PfCommon.getContext().getSystemService(Context.ALARM_SERVICE);
            // setWindow is used on KitKat and later. If it throws, the error is logged and the
            // intent is not recorded for cancelling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    alarmMgr.setWindow(type, triggerAtMillis, windowMillis, operation);
                    scheduledIntents.add(operation);
                } catch (Throwable channelRetrieve) {
                    Log.wtf(TAG, channelRetrieve);
                }
            } else {
                alarmMgr.set(type, triggerAtMillis, operation);
                scheduledIntents.add(operation);
            }
        }

        private void cancelAlarms() {
            // Also clears the network listen flags.
            synchronized (lock) {
                Context context = PfCommon.getContext();
                AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                for (PendingIntent intent : scheduledIntents) {
                    mgr.cancel(intent);
                }
                scheduledIntents.clear();
                NotificationNetworkReceiver.setListenFlags(NotificationNetworkReceiver.NETWORK_LISTEN_NONE);
            }
        }

    }


    private static class WorkScheduler implements Scheduler {
        /**
         * Built once and reused, so its ID stays the same across passes.
         */
        private final static PeriodicWorkRequest periodicRequest = new PeriodicWorkRequest.Builder(RuledNotificationWorker.class,
                12, TimeUnit.HOURS)
                .addTag("RuleBaseWorker_PERIODIC").build();

        @Override
        public void schedule() {
            if (campaignStore == null)
                return;

            synchronized (lock) {
                // Unlike AlarmScheduler, nothing is cancelled first. A one-time request already
                // queued stays queued when no next time is found.
                Collection<NotificationCampaign> allCampaigns = campaignStore.getAllCampaigns();

                final long now = System.currentTimeMillis();
                Log.d(TAG, String.format("Setup Alarm, Now(%s)",
                        DateUtils2.formatDateTime(new Date(now))));
                Date nextTime = findNextTime(allCampaigns, now);
                if (nextTime != null) {
                    // Positive, because findNextTime returns only a later date.
                    long delay = nextTime.getTime() - now;
                    OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(RuledNotificationWorker.class)
                            .addTag("RuleBaseWorker_ONETIME")
                            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                            .build();

                    WorkManager.getInstance()
                            .enqueueUniqueWork("RuleBaseWorker_ONETIME",
                                    ExistingWorkPolicy.REPLACE, oneTimeRequest)
                            .getResult();
                    Log.d(TAG, "   - Setup OneTimeWorkRequest = (" +
                            DateUtils2.formatDateTime(nextTime) +
                            ")" + ", id:" + oneTimeRequest.getId());
                } else {
                    Log.d(TAG, "   - Setup OneTimeWorkRequest = None");
                }

                // The periodic request is enqueued only when no work exists under its unique name,
                // so a running 12-hour cycle is not restarted. The callback may run on any thread.
                FutureUtils.attachOn(WorkManager.getInstance().getWorkInfosForUniqueWork("RuleBaseWorker_PERIODIC"),
                        new FutureCallback<List<WorkInfo>>() {
                            @Override
                            public void onSuccess(List<WorkInfo> result) {
                                handleWorkInfos(result);
                            }

                            public void handleWorkInfos(
                                    final List<WorkInfo> workInfos) {
                                if (CollectionUtils.isEmpty(workInfos)) {
                                    WorkManager.getInstance().enqueueUniquePeriodicWork(
                                            "RuleBaseWorker_PERIODIC",
                                            ExistingPeriodicWorkPolicy.REPLACE,
                                            periodicRequest);
                                    Log.d(TAG, "   - Setup PeriodicWorkRequest id: " +
                                            periodicRequest.getId());
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Log.e(TAG, "Setup PeriodicWorkRequest fail:" + t);
                            }
                        },
                        CallingThread.ANY);

                Log.d(TAG, "Setup Alarm, Done");
            }
        }

        @Override
        public boolean isRuleIntent(Intent intent) {
            // No intent for workManager.
            return false;
        }
    }
}
