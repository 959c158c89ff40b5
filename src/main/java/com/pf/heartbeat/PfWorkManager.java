package com.pf.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.torletro.uma.UMA;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.gson.annotations.SerializedName;
import com.pf.common.PfCommon;
import com.pf.common.json.TypeMarker;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.heartbeat.location.LocationProvider;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Base for the heartbeat scheduler. The subclass is chosen once by SDK level in InstanceHolder.
 * Jobs live in a static list keyed by their DataType intent action, and WorkManager requests are
 * tagged with that same action.
 */
public abstract class PfWorkManager implements HeartbeatManager {

    static final ApiClient.InitApi api = ApiClient.getApi();

    private PeriodicWorkRequest recheckRequest;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance for formatTime.
     */
    static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        protected SimpleDateFormat initialValue()
        {
            return createFormat();
        }

        protected SimpleDateFormat createFormat()
        {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        }
    };

    /**
     * Guards every read and write of jobs, including iteration. Java monitors are reentrant, so
     * nested use such as getInfos calling getJobs is fine.
     */
    static final Object LOCK = new Object();

    /**
     * Holds at most one job per intent action, because schedule cancels matching jobs before
     * adding.
     */
    private static final List<PingJob> jobs = Collections.synchronizedList(new ArrayList<PingJob>());

    static final PublishSubject<HeartbeatManager> heartbeatSubject = PublishSubject.create();
    /**
     * Subscribed at class initialization, so it exists before any scheduleJob can emit. A
     * PublishSubject drops items sent while it has no subscriber.
     */
    private static final Disposable subscription = heartbeatSubject.subscribe(PfWorkManager::onHeartbeat, io.reactivex.internal.functions.Functions.emptyConsumer());


    public static HeartbeatManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    static PfWorkManager getImpl()
    {
        return InstanceHolder.INSTANCE;
    }

    abstract void startHeartbeat(Context context, boolean deferUpdate);

    abstract void scheduleJob(PingJob job);

    abstract void startService(Collection<? extends PingJob> pendingJobs);

    abstract void stopService();

    public static void scheduleAll(Collection<? extends PingJob> pendingJobs)
    {
        getImpl().startService(pendingJobs);
    }

    public static void stopAll()
    {
        getImpl().stopService();
    }

    /**
     * Gets current pending jobs
     *
     * @param source where to get jobs
     * @return a copy
     * @see #schedule(PingJob)
     */
    List<PingJob> getJobs(int source)
    {
        // Returns a new mutable list each time, so callers may add to it without touching jobs.
        // FROM_ALARM and unknown sources give an empty list here, and subclasses may add their own
        // items.
        synchronized (LOCK) {
            List<PingJob> pendingJobs = new ArrayList<>();
            switch (source) {
                case FROM_ALL:
                case FROM_HEARTBEAT:
                    if (!CollectionUtils.isEmpty(jobs)) {
                        pendingJobs.addAll(ImmutableList.copyOf(jobs));
                    }
                    break;
                case FROM_ALARM:
                    break;
            }
            return pendingJobs;
        }
    }

    /**
     * Schedules the job and replace the one with the same tag name.
     * @param job the job to schedule
     * @see #cancel(DataType)
     * @see #findJob(DataType)
     * @see #getInfos()
     */
    @Override
    public void schedule(PingJob job)
    {
        synchronized (LOCK) {
            // Cancelling first keeps one job per intent action, so a rescheduled type replaces the
            // old job and its work.
            cancel(job.getSchedule().getDataType());
            jobs.add(job);
        }
        // The intent action is both the tag and the PROVIDER_TAG_NAME input, which PingWorker uses
        // to find the job again.
        String tagName = job.getSchedule().getDataType().getIntentAction();
        OneTimeWorkRequest request = (
                new OneTimeWorkRequest.Builder(PingWorker.class))
                .addTag(tagName)
                .setInputData(new Data.Builder().putString("PROVIDER_TAG_NAME", tagName).build())
                .setInitialDelay(1, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance().beginUniqueWork(tagName, ExistingWorkPolicy.REPLACE, request).enqueue();
        // The 24-hour recheck is enqueued only when the lookup for PF_WORKMANAGER_RECHECK returns
        // an empty list, so an existing recheck is left alone.
        com.pf.common.futures.FutureUtils.attachOn(
                WorkManager.getInstance().getWorkInfosForUniqueWork("PF_WORKMANAGER_RECHECK"),
                new FutureCallback() {
                    @Override
                    public void onSuccess(Object val) {
                        enqueueRecheckIfNeeded((List<WorkInfo>) val);
                    }

                    private void enqueueRecheckIfNeeded(List<WorkInfo> result) {
                        if (CollectionUtils.isEmpty(result)) {
                            try {
                                if(recheckRequest == null) {
                                    // 24-hour repeat with a 30-minute flex window, and
                                    // DATA_INTERVAL_MS carries 86,400,000 ms. The request is built
                                    // once and reused on later enqueues.
                                    recheckRequest = new PeriodicWorkRequest.Builder(RecheckWorker.class, 24, TimeUnit.HOURS, 30, TimeUnit.MINUTES)
                                            .addTag("PF_WORKMANAGER_RECHECK")
                                            .setInputData(new Data.Builder().putLong("DATA_INTERVAL_MS", TimeUnit.HOURS.toMillis(24)).build())
                                            .build();
                                }

                                Log.d("PfWorkManager", "Enqueue periodic work::PF_WORKMANAGER_RECHECK");
                                WorkManager.getInstance().enqueueUniquePeriodicWork("PF_WORKMANAGER_RECHECK", ExistingPeriodicWorkPolicy.REPLACE, recheckRequest);
                            } catch (Throwable throwable) {
                                Log.e("PfWorkManager", "Fail to enqueueUniquePeriodicWork:" + throwable);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable thr) {
                        Log.e("PfWorkManager", "Fail to enqueueUniquePeriodicWork:" + thr);
                    }
                },
                CallingThread.ANY);
    }

    /**
     * Cancels all pending jobs that match the given data type.
     *
     * @param type of data that job ping
     * @see #schedule(PingJob)
     * @see #findJob(DataType)
     * @see #getInfos()
     */
    @Override
    public void cancel(DataType type)
    {
        synchronized (LOCK) {
            // Removal must go through the iterator, because removing from jobs directly while
            // looping throws ConcurrentModificationException.
            Iterator<PingJob> iterator = jobs.iterator();
            while (iterator.hasNext()) {
                PingJob job = iterator.next();
                if (job.getSchedule().getDataType().getIntentAction().equals(type.getIntentAction())) {
                    try {
                        // The finally drops the job from the list even when cancelling its work
                        // throws, and the exception still propagates.
                        cancelJob(job);
                    } finally {
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public PingJob findJob(DataType type)
    {
        // Returns the first job whose intent action matches, or null if none does.
        synchronized (LOCK) {
            for (PingJob job : jobs) {
                if (job.getSchedule().getDataType().getIntentAction().equals(type.getIntentAction())) {
                    return job;
                }
            }
            return null;
        }
    }

    /**
     * Gets pending jobs infos.
     *
     * @return SingleX
     * @see #schedule(PingJob)
     * @see #cancel(DataType)
     */
    @Override
    public Single<List<WorkSummary>> getInfos()
    {
        // Summaries are built from a copy taken under LOCK.
        return Single.fromCallable(() -> {
            List<WorkSummary> infos = new ArrayList<>();
            synchronized (LOCK) {
                List<PingJob> pendingJobs = getJobs(FROM_ALL);
                if (!CollectionUtils.isEmpty(pendingJobs)) {
                    for (PingJob job : pendingJobs) {
                        infos.add(new WorkSummary(job));
                    }
                }
            }
            return infos;
        });
    }

    /**
     * Sources for getJobs. FROM_ALL and FROM_HEARTBEAT read the jobs list, and FROM_ALARM adds
     * nothing in this class.
     */
    static final int FROM_ALL = 0;
    static final int FROM_HEARTBEAT = 1;
    static final int FROM_ALARM = 2;

    public interface PingSchedule {
        DataType getDataType();

        long getPeriodMillis();

        long getLastRunTime();

        long nextRunTime(long currentTime);

        boolean isDueAt(long currentTime);

        long getDelayMillis();
    }

    public interface PingJob {
        PingSchedule getSchedule();

        Map<String, String> getParams();

        boolean isEnabled();
    }

    /**
     * Carries the server's body text when it is not "success". The text must be non-null.
     */
    static class BadResponseTextException extends RuntimeException
    {
        private final String mText;

        BadResponseTextException(String text)
        {
            super("Server returned non-success result. " + text);
            mText = text;
        }

        /**
         * Example: a 25-character text gives its first 20 characters plus "...", 23 in all. Texts
         * of 20 characters or fewer are returned as is.
         */
        public String getShortText()
        {
            String text = mText;
            if (mText.length() > 20) {
                text = mText.substring(0, 20) + "...";
            }
            return text;
        }
    }

    @TypeMarker
    public static class WorkerInfo {
        /**
         * JSON field names are fixed by SerializedName, so renaming the Java fields does not
         * change them.
         */
        @SerializedName("enable")
        public boolean isEnable;
        @SerializedName("period_millis")
        public long period;

        @Override
        public String toString() {
            return "WorkerInfo isEnable: " + isEnable + ", period: " + period;
        }
    }

    /**
     * Builds a new wrapper on each call. All state here, the success times and base_time, shares
     * the PfWorkManager.xml file.
     */
    static SharedPreferences prefs()
    {
        return new PreferencesWrapper("PfWorkManager.xml");
    }

    /**
     * Gets the base time.  The first time, a every-period random number will create then store at prefs.
     * And constant number will return since.
     *
     * @param intervalMillis as maximum range
     * @return a random number between 0 and intervalMillis-1
     */
    public static long getOrCreateBaseTime(long intervalMillis)
    {
        // -1 marks "not yet created". A stored value is always in [0, intervalMillis).
        long baseTime = prefs().getLong("base_time", -1);
        if (baseTime < 0) {
            // intervalMillis must be positive, since zero throws ArithmeticException. Example:
            // with 86,400,000 the remainder lies in (-86,400,000, 86,400,000), and abs gives 0 to
            // 86,399,999. Later calls return the stored value even if intervalMillis changes.
            baseTime = Math.abs(new SecureRandom().nextLong() % intervalMillis);
            prefs().edit().putLong("base_time", baseTime).apply();
        }
        return baseTime;
    }

    public abstract static class BasePingJob implements PingJob
    {
        protected abstract void run();
    }

    /**
     * Parameters are always empty and immutable, and getParams is final.
     */
    public static abstract class SimplePingJob implements PingJob
    {
        @Override
        public final Map<String, String> getParams()
        {
            return ImmutableMap.of();
        }

        /**
         * Creates a ping job for the given data type.
         */
        public abstract PingJob createJob(DataType type);
    }

    public enum DataType
    {
        NOTIFICATION("notification"),
        LOCATION("location"),
        FLUSH("flush"),
        LIVE("live"),
        CN_NOTIFICATION("cnNotification"),
        LOCATION_AND_CN_NOTIFICATION("locationAndCNNotification"),
        LOCATION_AND_NOTIFICATION("locationAndNotification"),
        ONE_ON_ONE_REMIND("one_on_one_remind");

        private final String prefKey;
        private final String intentAction;

        /**
         * Example: LOCATION_AND_NOTIFICATION gives prefKey "last_ping_locationAndNotification" and
         * intentAction "PING_LOCATION_AND_NOTIFICATION". Renaming a constant changes its work tag.
         * Changing the value part changes the stored key, so the last success time is no longer
         * found.
         */
        DataType(final String valuePart)
        {
            prefKey = "last_ping_" + valuePart;
            this.intentAction = "PING_" + name();
        }

        final String getPrefKey()
        {
            return prefKey;
        }

        final String getIntentAction()
        {
            return intentAction;
        }

    }

    private static final class InstanceHolder
    {
        /**
         * Lazy holder: the subclass is picked on the first getInstance or getImpl.
         * PfWorkManagerTargetN is used from API 24, LegacyPfWorkManager below that.
         */
        private static final PfWorkManager INSTANCE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new PfWorkManagerTargetN() : new LegacyPfWorkManager();
    }

    /**
     * Only the work is cancelled. The job stays in jobs unless the caller removes it, as cancel
     * does.
     */
    static void cancelJob(PingJob job)
    {
        String tagName = job.getSchedule().getDataType().getIntentAction();
        WorkManager.getInstance().cancelAllWorkByTag(tagName);
        Log.d("PfWorkManager", "Cancel work, name=" + tagName);
    }

    protected PfWorkManager()
    {
    }

    /**
     * Examples: code 500 with a BadResponseTextException of "fail" gives
     * "500/bad-response-text/fail". Any other throwable gives "500/" plus its toString, and null
     * gives "500/null".
     */
    static String formatError(int code, Throwable throwable)
    {
        return code + "/" + (throwable instanceof BadResponseTextException ? "bad-response-text/" + ((BadResponseTextException) throwable).getShortText() : "" + throwable);
    }

    static String formatTime(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return dateFormat.get().format(calendar.getTime());
    }

    static long now()
    {
        return System.currentTimeMillis();
    }

    static boolean isDue(PingJob job)
    {
        PingSchedule schedule = job.getSchedule();
        // isDueAt receives the last success time, or -1 if none was recorded.
        return schedule.isDueAt(getLastSuccessTime(schedule));
    }

    static long getLastSuccessTime(PingSchedule schedule)
    {
        return prefs().getLong(schedule.getDataType().getPrefKey(), -1);
    }

    /**
     * Fills the job's own params map in place, then logs it as an event. With no location,
     * accuracy and both coordinates are empty strings and available is "no". launch is always
     * "no".
     */
    static Completable recordLocation(PingJob job)
    {
        Log.d("PfWorkManager", "recordLocation start");
        final Map<String, String> params = job.getParams();
        return
                Single
                        .fromFuture(new LocationProvider(PfCommon.getContext()).requestLocation())
                        .doOnSuccess(new Consumer<Location>()
                        {
                            @Override
                            public void accept(Location location) throws Exception
                            {
                                Log.d("PfWorkManager", "recordLocation completed location=" + location);
                                boolean hasLocation = location != null;
                                params.put("accuracy", hasLocation ? String.valueOf(location.getAccuracy()) : "");
                                params.put("color1", hasLocation ? String.valueOf(LocationProvider.hashDouble(location.getLatitude())) : "");
                                params.put("color2", hasLocation ? String.valueOf(LocationProvider.hashDouble(location.getLongitude())) : "");
                                params.put("available", hasLocation ? "yes" : "no");
                                params.put("launch", "no");
                                recordEvent(params);
                            }
                        })
                        .doOnError(new Consumer<Throwable>()
                        {
                            @Override
                            public void accept(Throwable throwable) throws Exception
                            {
                                Log.d("PfWorkManager", "recordLocation error", throwable);
                            }
                        })
                        .ignoreElement();
    }

    /**
     * Errors from UMA.flush are logged by the predicate below, which returns true for every error.
     */
    static Completable flushEvents(final PingJob job)
    {
        return
                Completable.fromAction(new Action()
                {
                    @Override
                    public void run() throws Exception
                    {
                        UMA.flush();
                    }
                })
                        .onErrorComplete(new Predicate<Throwable>()
                        {
                            @Override
                            public boolean test(Throwable throwable) throws Exception
                            {
                                Log.d("PfWorkManager", "flushEvents error", throwable);
                                return true;
                            }
                        })
                        .doOnComplete(new Action()
                        {
                            @Override
                            public void run() throws Exception
                            {
                                Log.d("PfWorkManager", "flushEvents completed");
                            }
                        })
                        .andThen(Completable.fromAction(new Action()
                        {
                            @Override
                            public void run() throws Exception
                            {
                                // Stores the time under this job's DataType pref key, which isDue
                                // and PingWorker.scheduleAlarm read back.
                                recordSuccess(job.getSchedule().getDataType().getPrefKey());
                            }
                        }));
    }

    /**
     * location_event_key names the event and is removed from the caller's map so it is not sent as
     * a parameter.
     */
    private static void recordEvent(Map<String, String> params)
    {
        String key = params.get("location_event_key");
        params.remove("location_event_key");
        Log.d("PfWorkManager", "recordEvent name=" + key + ", Parameters is " + params);
        UMA.logEvent(key, params, 1);
    }

    static Completable startLive(final PingJob job)
    {
        final PingJob liveJob = job;
        return
                Completable.fromAction((Action) () -> {
                        // Only BasePingJob has run(), so other PingJob types do nothing in this
                        // action.
                        if (liveJob instanceof BasePingJob) {
                            ((BasePingJob) liveJob).run();
                        }
                    }
                )
                        .onErrorComplete(new Predicate<Throwable>()
                        {
                            @Override
                            public boolean test(Throwable throwable) throws Exception
                            {
                                Log.d("PfWorkManager", "startLiveService error", throwable);
                                return true;
                            }
                        })
                        .doOnComplete(new Action()
                        {
                            @Override
                            public void run() throws Exception
                            {
                                Log.d("PfWorkManager", "startLiveService completed");
                            }
                        })
                        .andThen(Completable.fromAction(new Action()
                        {
                            @Override
                            public void run() throws Exception
                            {
                                recordSuccess(job.getSchedule().getDataType().getPrefKey());
                            }
                        }));
    }

    static void recordSuccess(String prefKey)
    {
        Log.d("PfWorkManager", "recordSuccess prefKey: " + prefKey);
        // commit() writes synchronously and reports failure, unlike apply(), so a failed write
        // surfaces as an error instead of being lost.
        boolean success = prefs().edit().putLong(prefKey, now()).commit();
        if (!success) {
            throw Exceptions.propagate(new IOException("commit error. (disk full?)"));
        }
    }

    /**
     * Runs the ONE_ON_ONE_REMIND job each time a heartbeat is emitted. findJob may return null,
     * and the instanceof check then skips it.
     */
    private static void onHeartbeat(HeartbeatManager manager)
    {
        // Catching here keeps an exception from reaching the subscriber. In RxJava that would end
        // the subscription and stop later heartbeats.
        try {
            final PingJob job = PfWorkManager.getImpl().findJob(DataType.ONE_ON_ONE_REMIND);
            Completable.fromAction((Action) () -> {
                if (job instanceof BasePingJob) {
                    ((BasePingJob) job).run();
                }
            }).blockingAwait();
        } catch (Throwable e) {
            Log.e("PfWorkManager", "", e);
        }
    }
}
