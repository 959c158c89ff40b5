/*
 * Keeps the latest PingJob for each data type and runs it through a debounced RxJava stream
 * instead of scheduling it directly. scheduleJob stores the job in an instance field and pushes
 * this manager into the matching subject. After a quiet minute, the subscriber reads the stored
 * job back, sends the request with blocking calls, and records success only when the request
 * completes. A separate debounced init stream makes sure a one-time CheckAllWorker run and a
 * 24-hour periodic CheckAllWorker are enqueued with WorkManager. Extra jobs passed to startService
 * are held under LOCK and appended to getJobs results for types 0 and 2.
 */
package com.pf.heartbeat;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import retrofit2.Response;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

final class PfWorkManagerTargetN extends PfWorkManager {

    // Each subject collapses bursts of requests before the matching work runs.
    static private final PublishSubject<Boolean> initSubject = PublishSubject.create();
    /**
     * Debounced for three minutes, so only the last startHeartbeat value in a burst reaches
     * recheckWork. If an earlier call in the burst passed true but the last passed false, no init
     * work is enqueued. debounce with a time argument emits on RxJava's computation scheduler, so
     * recheckWork runs there.
     */
    static private final Disposable initSubscription = initSubject.debounce(3L, TimeUnit.MINUTES)
            .subscribe(PfWorkManagerTargetN::recheckWork,
                    LogErrorConsumer.INSTANCE);

    static private final PublishSubject<PfWorkManagerTargetN> notificationSubject = PublishSubject.create();
    /**
     * Each work subscription below passes on only the last emission after one quiet minute and
     * runs its handler on the computation scheduler, where blockingAwait holds that thread until
     * the request ends. Errors reaching these subscribers are dropped and would end the
     * subscription, so the handlers catch Throwable themselves.
     */
    static private final Disposable notificationSubscription = notificationSubject.debounce(1L, TimeUnit.MINUTES)
            .subscribe(PfWorkManagerTargetN::runNotificationWork,
                    io.reactivex.internal.functions.Functions.emptyConsumer());

    static private final PublishSubject<PfWorkManagerTargetN> locationSubject = PublishSubject.create();
    static private final Disposable locationSubscription = locationSubject.debounce(1L, TimeUnit.MINUTES)
            .subscribe(PfWorkManagerTargetN::runLocationWork,
                    io.reactivex.internal.functions.Functions.emptyConsumer());

    static private final PublishSubject<PfWorkManagerTargetN> flushSubject = PublishSubject.create();
    static private final Disposable flushSubscription = flushSubject.debounce(1L, TimeUnit.MINUTES)
            .subscribe(PfWorkManagerTargetN::runFlushWork,
                    io.reactivex.internal.functions.Functions.emptyConsumer());

    static private final PublishSubject<PfWorkManagerTargetN> liveSubject = PublishSubject.create();
    static private final Disposable liveSubscription = liveSubject.debounce(1L, TimeUnit.MINUTES)
            .subscribe(PfWorkManagerTargetN::runLiveWork,
                    io.reactivex.internal.functions.Functions.emptyConsumer());

    static private final PublishSubject<PfWorkManagerTargetN> cnNotificationSubject = PublishSubject.create();
    static private final Disposable cnNotificationSubscription = cnNotificationSubject.debounce(1L, TimeUnit.MINUTES)
            .subscribe(PfWorkManagerTargetN::runCnNotificationWork,
                    io.reactivex.internal.functions.Functions.emptyConsumer());

    static private final PublishSubject<PfWorkManagerTargetN> locationAndNotificationSubject = PublishSubject.create();
    static private final Disposable locationAndNotificationSubscription = locationAndNotificationSubject.debounce(1L, TimeUnit.MINUTES)
            .subscribe(PfWorkManagerTargetN::runLocationAndNotificationWork,
                    io.reactivex.internal.functions.Functions.emptyConsumer());

    static private final PublishSubject<PfWorkManagerTargetN> locationAndCnSubject = PublishSubject.create();
    static private final Disposable locationAndCnSubscription = locationAndCnSubject.debounce(1L, TimeUnit.MINUTES)
            .subscribe(PfWorkManagerTargetN::runLocationAndCnWork,
                    io.reactivex.internal.functions.Functions.emptyConsumer());

    /**
     * Each field holds the job from the latest scheduleJob call of its data type. The handler
     * reads the field when the debounce fires, so a job stored later in the same burst replaces an
     * earlier one.
     */
    private PingJob notificationWork;
    private PingJob locationWork;
    private PingJob flushWork;
    private PingJob liveWork;
    private PingJob cnNotificationWork;
    private SimplePingJob locationAndNotificationWork;
    private SimplePingJob locationAndCnWork;

    /**
     * Periodic CheckAllWorker request with a 24-hour interval and a 30-minute flex window,
     * carrying DATA_INTERVAL_MS = 86,400,000 (24 h in milliseconds). It is built once and reused
     * by every enqueue.
     */
    static private final PeriodicWorkRequest checkAllRequest =
            new PeriodicWorkRequest.Builder(CheckAllWorker.class, 24L, TimeUnit.HOURS, 30L, TimeUnit.MINUTES)
                    .addTag("PF_WORKMANAGER_CHECK_ALL")
                    .setInputData(new Data.Builder()
                            .putLong("DATA_INTERVAL_MS", TimeUnit.HOURS.toMillis(24L))
                            .build())
                    .build();

    /**
     * Extra jobs from startService. They are replaced or cleared only under LOCK and are exposed
     * by getJobs for types 0 and 2; the list starts empty.
     */
    static private ImmutableList<PingJob> extraWorkItems = ImmutableList.of();

    PfWorkManagerTargetN() {
        Log.d("PfWorkManagerTargetN", "PfWorkManagerTargetN constructor");
    }

    @Override
    void startHeartbeat(Context context, boolean immediate) {
        // The context is not used here; only the flag travels through the debounced init stream to
        // recheckWork.
        initSubject.onNext(immediate);
    }

    @Override
    public void startService(Collection<? extends PingJob> workList) {
        // Guava's copyOf snapshots the caller's collection, so later changes to it do not reach
        // extraWorkItems, and it rejects null elements.
        synchronized (LOCK) {
            extraWorkItems = ImmutableList.copyOf(workList);
        }
        // After the swap, this requests an immediate heartbeat, which enqueues the init work once
        // the three-minute debounce passes.
        startHeartbeat(PfCommon.getContext(), true);
    }

    @Override
    public void stopService() {
        synchronized (LOCK) {
            // cancelJob runs for each extra job while LOCK is held, then the list is emptied. The
            // periodic and init WorkManager requests are left as they are.
            for (PingJob job : extraWorkItems) {
                cancelJob(job);
            }
            extraWorkItems = ImmutableList.of();
        }
    }

    @Override
    public void scheduleJob(PingJob job) {
        // Each case stores the job before emitting, so the debounced handler reads the job from
        // the latest call. Data types without a case are ignored. The two combined types are cast
        // to SimplePingJob and throw ClassCastException for any other PingJob.
        switch (job.getSchedule().getDataType()) {
            case NOTIFICATION:
                runRemind(job);
                notificationSubject.onNext(this);
                break;
            case LOCATION:
                recordLiveSuccess(job);
                locationSubject.onNext(this);
                break;
            case FLUSH:
                runLiveJob(job);
                flushSubject.onNext(this);
                break;
            case LIVE:
                recordFlushSuccess(job);
                liveSubject.onNext(this);
                break;
            case CN_NOTIFICATION:
                setCnNotificationWork(job);
                cnNotificationSubject.onNext(this);
                break;
            case LOCATION_AND_CN_NOTIFICATION:
                setLocationAndCnWork((SimplePingJob)job);
                locationAndCnSubject.onNext(this);
                break;
            case LOCATION_AND_NOTIFICATION:
                setLocationAndNotificationWork((SimplePingJob)job);
                locationAndNotificationSubject.onNext(this);
                break;
            case ONE_ON_ONE_REMIND:
                // ONE_ON_ONE_REMIND stores nothing here and only emits this manager into
                // heartbeatSubject.
                heartbeatSubject.onNext(this);
                break;
        }
    }

    @Override
    List<PingJob> getJobs(int type) {
        synchronized (LOCK) {
            List<PingJob> jobs = super.getJobs(type);
            // Types 0 and 2 get the extra jobs appended after the superclass jobs; every other
            // type gets the superclass list unchanged.
            if (type == 0 || type == 2) {
                if (!CollectionUtils.isEmpty(extraWorkItems)) {
                    jobs.addAll(ImmutableList.copyOf(extraWorkItems));
                }
            }
            return jobs;
        }
    }

    /**
     * runRemind stores the NOTIFICATION job that onFlushCompleted later returns. The setters below
     * pair the same way: recordLiveSuccess with loadJobs, runLiveJob with getFlushWork, and
     * recordFlushSuccess with getLiveWork.
     */
    private void runRemind(PingJob job) {
        notificationWork = job;
    }

    private void recordLiveSuccess(PingJob job) {
        locationWork = job;
    }

    private void runLiveJob(PingJob job) {
        flushWork = job;
    }

    private void recordFlushSuccess(PingJob job) {
        liveWork = job;
    }

    private void setCnNotificationWork(PingJob job) {
        cnNotificationWork = job;
    }

    private void setLocationAndNotificationWork(SimplePingJob job) {
        locationAndNotificationWork = job;
    }

    private void setLocationAndCnWork(SimplePingJob job) {
        locationAndCnWork = job;
    }

    private PingJob onFlushCompleted() {
        return notificationWork;
    }

    private PingJob loadJobs() {
        return locationWork;
    }

    private PingJob getFlushWork() {
        return flushWork;
    }

    private PingJob getLiveWork() {
        return liveWork;
    }

    private PingJob getCnNotificationWork() {
        return cnNotificationWork;
    }

    private SimplePingJob getLocationAndNotificationWork() {
        return locationAndNotificationWork;
    }

    private SimplePingJob getLocationAndCnWork() {
        return locationAndCnWork;
    }

    /**
     * Debug logging only. It makes three independent asynchronous queries: CheckAllWorker work by
     * tag, unique PF_WORKMANAGER_RECHECK work, and PingWorker work by tag. WorkManager tags each
     * request with its worker's class name, so the tag queries find those requests without
     * explicit tags.
     */
    static private void logWorkStatus(boolean log) {
        if (!log) {
            return;
        }
        FutureUtils.attachOn(WorkManager.getInstance().getWorkInfosByTag(CheckAllWorker.class.getName()),
                new FutureCallback<List<WorkInfo>>() {
                    @Override
                    public void onSuccess(List<WorkInfo> result) {
                        if (CollectionUtils.isEmpty(result)) {
                            Log.d("PfWorkManagerTargetN", "No work for " + CheckAllWorker.class.getName());
                        }
                        else {
                            Log.d("PfWorkManagerTargetN", "Total " + CheckAllWorker.class.getName() + " work count: "
                                    + result.size());
                            // The logged total includes cancelled entries, but only non-cancelled
                            // ones are printed.
                            for (WorkInfo info : result) {
                                if (WorkInfo.State.CANCELLED != info.getState()) {
                                    Log.d("PfWorkManagerTargetN", info.toString());
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("PfWorkManagerTargetN", "" + t);
                    }
                },
                CallingThread.ANY);
        FutureUtils.attachOn(WorkManager.getInstance().getWorkInfosForUniqueWork("PF_WORKMANAGER_RECHECK"),
                new FutureCallback<List<WorkInfo>>() {
                    @Override
                    public void onSuccess(List<WorkInfo> result) {
                        if (CollectionUtils.isEmpty(result)) {
                            Log.d("PfWorkManagerTargetN", "No work for PF_WORKMANAGER_RECHECK");
                        }
                        else {
                            Log.d("PfWorkManagerTargetN", "Total PF_WORKMANAGER_RECHECK work count: " + result.size());
                            for (WorkInfo info : result) {
                                if (WorkInfo.State.CANCELLED != info.getState()) {
                                    Log.d("PfWorkManagerTargetN", info.toString());
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("PfWorkManagerTargetN", "" + t);
                    }
                },
                CallingThread.ANY);
        FutureUtils.attachOn(WorkManager.getInstance().getWorkInfosByTag(PingWorker.class.getName()),
                new FutureCallback<List<WorkInfo>>() {
                    @Override
                    public void onSuccess(List<WorkInfo> result) {
                        if (CollectionUtils.isEmpty(result)) {
                            Log.d("PfWorkManagerTargetN", "No work for " + PingWorker.class.getName());
                        }
                        else {
                            Log.d("PfWorkManagerTargetN", "Total " + PingWorker.class.getName() + " work count: " + result.size());
                            for (WorkInfo info : result) {
                                if (WorkInfo.State.CANCELLED != info.getState()) {
                                    Log.d("PfWorkManagerTargetN", info.toString());
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("PfWorkManagerTargetN", "" + t);
                    }
                },
                CallingThread.ANY);
    }

    /**
     * Runs on each debounced init emission, where log is the last startHeartbeat flag of the
     * burst. The Throwable catch keeps a failure here from reaching the subscriber.
     */
    static private void recheckWork(Boolean log) throws Exception {
        try {
            Log.d("PfWorkManagerTargetN", "Recheck! IsInit: " + log);
            // When the flag is true, this enqueues a one-shot CheckAllWorker as unique work with
            // KEEP. A PF_WORKMANAGER_INIT request that is still pending or running is kept, and
            // the new one is dropped.
            if (log) {
                OneTimeWorkRequest initRequest =
                        new OneTimeWorkRequest.Builder(CheckAllWorker.class)
                                .addTag("PF_WORKMANAGER_INIT")
                                .setInitialDelay(0L, TimeUnit.SECONDS)
                                .build();
                Log.d("PfWorkManagerTargetN", "Enqueue init work.");
                WorkManager.getInstance().beginUniqueWork("PF_WORKMANAGER_INIT", ExistingWorkPolicy.KEEP, initRequest).enqueue();
            }

            // Enqueue the periodic check only when none is registered yet.
            FutureUtils.attachOn(WorkManager.getInstance().getWorkInfosForUniqueWork("PF_WORKMANAGER_CHECK_ALL"),
                    new FutureCallback<List<WorkInfo>>() {
                        @Override
                        public void onSuccess(List<WorkInfo> result) {
                            if (CollectionUtils.isEmpty(result)) {
                                Log.d("PfWorkManagerTargetN", "Enqueue periodic work:PF_WORKMANAGER_CHECK_ALL");
                                // REPLACE is reached only when the query returned no work, so an
                                // existing periodic schedule is not reset by this path.
                                WorkManager.getInstance().enqueueUniquePeriodicWork("PF_WORKMANAGER_CHECK_ALL",
                                        ExistingPeriodicWorkPolicy.REPLACE,
                                        checkAllRequest);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.e("PfWorkManagerTargetN", "Enqueue periodic work error:" + t);
                        }
                    },
                    CallingThread.ANY);
            // Status logging runs only when the init flag is true.
            logWorkStatus(log.booleanValue());
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "Failed to enqueue recheck work!", e);
        }
    }

    /**
     * The job is read when the debounce fires, not when scheduleJob was called. recordSuccess runs
     * only after notificationRequest completes; if the ping still fails after its retries,
     * blockingAwait throws, the error is logged, and no success is recorded.
     */
    static private void runNotificationWork(PfWorkManagerTargetN pfWorkManager) throws Exception {
        PingJob job = pfWorkManager.onFlushCompleted();
        try {
            pfWorkManager.notificationRequest(job)
                    .andThen(Completable.fromAction(() -> PfWorkManagerTargetN.runNotificationPing(job)))
                    .blockingAwait();
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "", e);
        }
    }

    static private void runNotificationPing(PingJob job) throws Exception {
        recordSuccess(job.getSchedule().getDataType().getPrefKey());
    }

    /**
     * LOCATION follows the same sequence: recordLocation must complete before recordSuccess stores
     * the success under the job's pref key.
     */
    static private void runLocationWork(PfWorkManagerTargetN pfWorkManager) throws Exception {
        PingJob job = pfWorkManager.loadJobs();
        try {
            recordLocation(job)
                    .andThen(Completable.fromAction(() -> PfWorkManagerTargetN.runLocationPing(job)))
                    .blockingAwait();
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "", e);
        }
    }

    static private void runLocationPing(PingJob job) throws Exception {
        recordSuccess(job.getSchedule().getDataType().getPrefKey());
    }

    /**
     * FLUSH here and LIVE below only block on flushEvents or startLive; neither records a success
     * in this class.
     */
    static private void runFlushWork(PfWorkManagerTargetN pfWorkManager) throws Exception {
        PingJob job = pfWorkManager.getFlushWork();
        try {
            flushEvents(job).blockingAwait();
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "", e);
        }
    }

    static private void runLiveWork(PfWorkManagerTargetN pfWorkManager) throws Exception {
        PingJob job = pfWorkManager.getLiveWork();
        try {
            startLive(job).blockingAwait();
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "", e);
        }
    }

    /**
     * CN_NOTIFICATION follows the notification pattern, but through cnNotificationRequest.
     */
    static private void runCnNotificationWork(PfWorkManagerTargetN pfWorkManager) throws Exception {
        PingJob job = pfWorkManager.getCnNotificationWork();
        try {
            pfWorkManager.cnNotificationRequest(job).andThen(Completable.fromAction(() -> PfWorkManagerTargetN.runCnNotificationPing(job))).blockingAwait();
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "", e);
        }
    }

    static private void runCnNotificationPing(PingJob job) throws Exception {
        recordSuccess(job.getSchedule().getDataType().getPrefKey());
    }

    /**
     * The notification goes first, and location plus recordSuccess run only when it succeeds.
     * sendLocation logs its own errors, so a failed location still lets recordSuccess run. That
     * success is recorded under the combined job's pref key rather than the sub-jobs' keys.
     */
    static private void runLocationAndNotificationWork(PfWorkManagerTargetN pfWorkManager) throws Exception {
        SimplePingJob job = pfWorkManager.getLocationAndNotificationWork();
        try {
            if (tryNotificationPing(pfWorkManager, job.createJob(DataType.NOTIFICATION))) {
                sendLocation(pfWorkManager, job.createJob(DataType.LOCATION));
                recordSuccess(job.getSchedule().getDataType().getPrefKey());
            }
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "", e);
        }
    }

    /**
     * Same gating as the combined notification handler, with the CN notification request in front
     * of the location.
     */
    static private void runLocationAndCnWork(PfWorkManagerTargetN pfWorkManager) throws Exception {
        SimplePingJob job = pfWorkManager.getLocationAndCnWork();
        try {
            if (tryCnNotificationPing(pfWorkManager, job.createJob(DataType.CN_NOTIFICATION))) {
                sendLocation(pfWorkManager, job.createJob(DataType.LOCATION));
                recordSuccess(job.getSchedule().getDataType().getPrefKey());
            }
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "", e);
        }
    }

    /**
     * Turns the blocking request into a boolean so the combined handlers can decide whether to go
     * on. Any Throwable, including a failure after all retries, yields false.
     */
    static private boolean tryNotificationPing(PfWorkManagerTargetN pfWorkManager, PfWorkManager.PingJob job) {
        try {
            pfWorkManager.notificationRequest(job).blockingAwait();
            return true;
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "", e);
            return false;
        }
    }

    static private boolean tryCnNotificationPing(PfWorkManagerTargetN pfWorkManager, PfWorkManager.PingJob job) {
        try {
            pfWorkManager.cnNotificationRequest(job).blockingAwait();
            return true;
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "", e);
            return false;
        }
    }

    /**
     * Logs and swallows any failure so the caller goes on to recordSuccess.
     */
    static private void sendLocation(PfWorkManagerTargetN pfWorkManager, PingJob job) {
        try {
            recordLocation(job).blockingAwait();
        }
        catch (Throwable e) {
            Log.e("PfWorkManagerTargetN", "", e);
        }
    }

    private Completable notificationRequest(PingJob job) {
        // defer postpones building the request until subscription, so _reftime is read from the
        // schedule at send time. ignoreElement drops the response and keeps only completion or
        // error.
        return Single.defer(() -> PfWorkManagerTargetN.buildPingSingle(job)).ignoreElement();
    }

    static private SingleSource buildPingSingle(PingJob job) throws Exception {
        final Map params = job.getParams();
        // Writes _reftime as the schedule's last run time in decimal text into the map from
        // getParams. Every attempt, including retries, sends this same map.
        params.put("_reftime", job.getSchedule().getLastRunTime() + "");
        return Single.defer((Callable<SingleSource<Response<String>>>) () -> PfWorkManagerTargetN
                .recordEvent(params))
                .map(PfWorkManagerTargetN::checkPingResponse)
                .retry((integer, throwable) -> PfWorkManagerTargetN.shouldRetryPing(params, integer, throwable));
    }

    static private SingleSource recordEvent(final Map params) throws Exception {
        Log.d("PfWorkManagerTargetN", "ping " + params);
        return api.init(params);
    }

    /**
     * The body must equal "success" exactly. Anything else, including a null body, raises
     * BadResponseTextException with the body, or an empty string, as its message.
     */
    static private Response<String> checkPingResponse(Response<String> response) throws Exception {
        String ret = response.body();
        if (!"success".equals(ret)) {
            throw new BadResponseTextException(ret == null ? "" : ret);
        }
        return response;
    }

    // Stores the retry reason and allows at most three retries.
    static private boolean shouldRetryPing(Map params, Integer integer, Throwable throwable) throws Exception {
        // integer is RxJava's running failure count, starting at 1. Failures 1, 2 and 3
        // resubscribe and the fourth is passed on, so one request makes up to four attempts, each
        // later one carrying the previous error in _retry.
        params.put("_retry", formatError(integer, throwable));
        return integer <= 3;
    }

    /**
     * Same deferral as notificationRequest, but over CnApiClient.fetchInit, with no body check or
     * retry in this class.
     */
    private Completable cnNotificationRequest(PingJob job) {
        return Single.defer(() -> PfWorkManagerTargetN.buildCnPingSingle(job)).ignoreElement();
    }

    static private SingleSource buildCnPingSingle(PingJob job) throws Exception {
        final Map params = job.getParams();
        params.put("_reftime", job.getSchedule().getLastRunTime() + "");
        return CnApiClient.fetchInit(params);
    }
}
