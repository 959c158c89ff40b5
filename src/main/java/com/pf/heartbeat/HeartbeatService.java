/*
 * Runs the periodic pings for PfWorkManager jobs as a job intent service, driven by alarms and by
 * a debounced recheck. setPendingWorkItems stores the job list under PfWorkManager.LOCK and emits
 * to a subject; 3 minutes after the last emission, that subject enqueues a RECHECK work item.
 * onHandleWork then walks the enabled jobs, dispatching the due ones and setting an alarm for the
 * rest. Dispatch stores the job in a per-type field and pushes the service into a per-type subject
 * debounced by 1 minute. That subject's handler sends the request under a wake lock, records
 * success where needed and sets the next alarm, whose PendingIntent re-enters this service.
 */
package com.pf.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.PfSafeJobIntentService;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.PfCommon;
import com.pf.common.rx.Rx2Ops;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public class HeartbeatService extends PfSafeJobIntentService {
  /**
   * SimpleDateFormat is not thread-safe, so formatTime formats only while holding this lock.
   */
  private final static Object formatLock = new Object();
  private final static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);

  /**
   * A burst of emitContext calls collapses into one recheck, enqueued 3 minutes after the last
   * call. The subscription is made at class load, and this class never disposes it.
   */
  private static final PublishSubject<Context> contextSubject = PublishSubject.create();
  private static final Disposable contextSubscription =
      contextSubject
          .debounce(3, TimeUnit.MINUTES)
          .subscribe(HeartbeatService::enqueueRecheck, Functions.emptyConsumer());

  /**
   * Each per-type subject is debounced by 1 minute. If several service instances are pushed within
   * that time, only the last reaches the ping handler, which then reads the job stored on that
   * instance.
   */
  private static final PublishSubject<HeartbeatService> notificationSubject = PublishSubject.create();
  private static final Disposable notificationSubscription =
      notificationSubject
          .debounce(1, TimeUnit.MINUTES)
          .subscribe(HeartbeatService::pingNotification, Functions.emptyConsumer());

  private static final PublishSubject<HeartbeatService> locationSubject = PublishSubject.create();
  private static final Disposable locationSubscription =
      locationSubject
          .debounce(1, TimeUnit.MINUTES)
          .subscribe(HeartbeatService::pingLocation, Functions.emptyConsumer());

  private static final PublishSubject<HeartbeatService> flushSubject = PublishSubject.create();
  private static final Disposable flushSubscription =
      flushSubject
          .debounce(1, TimeUnit.MINUTES)
          .subscribe(HeartbeatService::pingFlush, Functions.emptyConsumer());

  private static final PublishSubject<HeartbeatService> liveSubject = PublishSubject.create();
  private static final Disposable liveSubscription =
      liveSubject
          .debounce(1, TimeUnit.MINUTES)
          .subscribe(HeartbeatService::pingLive, Functions.emptyConsumer());

  private static final PublishSubject<HeartbeatService> cnNotificationSubject = PublishSubject.create();
  private static final Disposable cnNotificationSubscription =
      cnNotificationSubject
          .debounce(1, TimeUnit.MINUTES)
          .subscribe(HeartbeatService::pingCnNotification, Functions.emptyConsumer());

  /**
   * The two combined-type handlers receive a SimplePingJob and split it into its component pings.
   */
  private static final PublishSubject<HeartbeatService> locationAndNotificationSubject = PublishSubject.create();
  private static final Disposable locationAndNotificationSubscription =
      locationAndNotificationSubject
          .debounce(1, TimeUnit.MINUTES)
          .subscribe(HeartbeatService::pingLocationNotification, Functions.emptyConsumer());

  private static final PublishSubject<HeartbeatService> locationAndCnSubject = PublishSubject.create();
  private static final Disposable locationAndCnSubscription =
      locationAndCnSubject
          .debounce(1, TimeUnit.MINUTES)
          .subscribe(HeartbeatService::pingLocationCn, Functions.emptyConsumer());

  /**
   * Holds the jobs that onHandleWork acts on. It is empty until first set and is read or replaced
   * only under PfWorkManager.LOCK.
   */
  static ImmutableList<PfWorkManager.PingJob> pendingWorkItems = ImmutableList.of();

  /**
   * Copies the jobs so that later changes to the caller's collection are not seen, then requests a
   * debounced recheck using the common context.
   */
  static void setPendingWorkItems(Collection<? extends PfWorkManager.PingJob> jobs) {
    synchronized (PfWorkManager.LOCK) {
      pendingWorkItems = ImmutableList.copyOf(jobs);
    }
    HeartbeatService.emitContext(PfCommon.getContext());
  }

  /**
   * Cancels each stored job's alarm and empties the list in one locked step, so onHandleWork sees
   * either the full old list or an empty one and returns early.
   */
  static void cancelAllAlarms() {
    synchronized (PfWorkManager.LOCK) {
      for (PfWorkManager.PingJob job : pendingWorkItems) {
        cancelAlarm(job);
      }
      pendingWorkItems = ImmutableList.of();
    }
  }

  static void emitContext(Context context) {
    contextSubject.onNext(context);
  }

  /**
   * Enqueues a RECHECK intent under job id 1007, since JobIntentService needs the same id for
   * every enqueue to this service. Errors are logged rather than thrown, because a throw from this
   * subscriber would end the debounced subscription and stop all later rechecks.
   */
  private static void enqueueRecheck(Context context) throws Exception {
    try {
      Context applicationContext = context.getApplicationContext();
      enqueueWork(
          applicationContext.getApplicationContext(),
          HeartbeatService.class,
          1007,
          new Intent("com.pf.heartbeat.RECHECK")
              .setClass(applicationContext, HeartbeatService.class));
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "Failed to start heart beat service", t);
    }
  }

  /**
   * setupAlarm and cancelAlarm both build this intent with the same action and target class, and
   * both use request code 0. They therefore resolve to the same PendingIntent, which is what lets
   * cancelAlarm remove an alarm that setupAlarm set.
   */
  private static Intent createActionIntent(Context context, String action) {
    return new Intent(action).setClass(context, HeartbeatService.class);
  }

  /**
   * Uses the same base as CheckAllWorker.enqueueCheck: the last success, or now when it is -1,
   * plus 10 seconds, passed to nextRunTime. The result is an absolute wall-clock time, and the
   * period is passed along as the alarm window.
   */
  private static void scheduleNextAlarm(PfWorkManager.PingJob job) {
    PfWorkManager.PingSchedule schedule = job.getSchedule();
    long lastSuccess = PfWorkManager.getLastSuccessTime(schedule);
    long alarmTime = schedule.nextRunTime(
            (lastSuccess == -1 ? PfWorkManager.now() : lastSuccess) + 10000L);
    setupAlarm(alarmTime, schedule.getPeriodMillis(), schedule.getDataType().getIntentAction());
  }

  /**
   * RTC_WAKEUP wakes the device at a wall-clock time. FLAG_UPDATE_CURRENT updates a matching
   * existing PendingIntent in place, and FLAG_ONE_SHOT lets it be sent only once.
   */
  private static void setupAlarm(long alarmTime, long intervalMillis, String intentAction) {
    Context context = PfCommon.getContext();
    setAlarm(
        AlarmManager.RTC_WAKEUP,
        alarmTime,
        intervalMillis,
        PendingIntent.getService(
            context,
            0,
            createActionIntent(context, intentAction),
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
    Log.d("PfHeartbeat", "setupAlarm, intentAction=" + intentAction + ", alarm time=" + formatTime(alarmTime));
  }

  /**
   * Builds the PendingIntent with the same intent, request code and flags as setupAlarm so that it
   * matches the one the alarm holds. Errors from the alarm service are caught and logged.
   */
  private static void cancelAlarm(PfWorkManager.PingJob job) {
    Context context = PfCommon.getContext();
    String intentAction = job.getSchedule().getDataType().getIntentAction();
    PendingIntent pendingIntent = PendingIntent.getService(
        context,
        0,
        createActionIntent(context, intentAction),
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (alarmMgr != null) {
        alarmMgr.cancel(pendingIntent);
      }
    } catch (Throwable e) {
      Log.wtf("PfHeartbeat", e);
    }
    Log.d("PfHeartbeat", "cancelAlarm, intentAction=" + intentAction);
  }

  /**
   * Formats a millisecond timestamp in the default time zone as yyyy/MM/dd HH:mm:ss.SSS for log
   * lines.
   */
  private static String formatTime(long when) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(when);
    synchronized (formatLock) {
      return timeFormat.format(cal.getTime());
    }
  }

  /**
   * Chooses the alarm call by API level. From 23, setAndAllowWhileIdle can fire during Doze and
   * ignores intervalMillis. From 19, setWindow delivers somewhere between alarmTimeMillis and
   * alarmTimeMillis plus intervalMillis. Below 19, a plain set is used. Errors are caught and
   * logged only on API 19 and above.
   */
  private static void setAlarm(int type, long alarmTimeMillis, long intervalMillis, PendingIntent operation) {
    AlarmManager alarmMgr =
        (AlarmManager) PfCommon.getContext().getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        alarmMgr.setAndAllowWhileIdle(type, alarmTimeMillis, operation);
      } catch (Throwable e) {
        Log.wtf("PfHeartbeat", e);
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        alarmMgr.setWindow(type, alarmTimeMillis, intervalMillis, operation);
      } catch (Throwable e) {
        Log.wtf("PfHeartbeat", e);
      }
    } else {
      alarmMgr.set(type, alarmTimeMillis, operation);
    }
  }

  /**
   * A partial wake lock made once per instance, or null when creating it throws; it is passed to
   * Rx2Ops.OnCompletable.withWakeLock for every request.
   */
  private final PowerManager.WakeLock wakeLock;

  /**
   * Holds the last job dispatched for each data type on this instance. The debounced handler reads
   * the field at least a minute later, so a dispatch in between replaces the job that gets pinged.
   */
  private PfWorkManager.PingJob notificationItem;
  private PfWorkManager.PingJob locationItem;
  private PfWorkManager.PingJob flushItem;
  private PfWorkManager.PingJob liveItem;
  private PfWorkManager.PingJob cnNotificationItem;
  private PfWorkManager.SimplePingJob locationNotificationItem;
  private PfWorkManager.SimplePingJob locationCnItem;

  public HeartbeatService() {
    wakeLock = createWakeLock();
  }

  private PowerManager.WakeLock createWakeLock() {
    try {
      PowerManager powerMgr = (PowerManager) PfCommon.getContext().getSystemService(Context.POWER_SERVICE);
      return powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PfHeartbeat");
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Stores the job before emitting so the handler finds it when the debounce fires. The two
   * combined types must arrive as SimplePingJob, or the cast throws ClassCastException. Data types
   * not listed here are ignored.
   */
  private void dispatchWorkItem(PfWorkManager.PingJob job) {
    switch (job.getSchedule().getDataType()) {
      case NOTIFICATION:
        setNotificationItem(job);
        notificationSubject.onNext(this);
        break;
      case LOCATION:
        setLocationItem(job);
        locationSubject.onNext(this);
        break;
      case FLUSH:
        setFlushItem(job);
        flushSubject.onNext(this);
        break;
      case LIVE:
        setLiveItem(job);
        liveSubject.onNext(this);
        break;
      case CN_NOTIFICATION:
        setCnNotificationItem(job);
        cnNotificationSubject.onNext(this);
        break;
      case LOCATION_AND_NOTIFICATION:
        setLocationNotificationItem((PfWorkManager.SimplePingJob) job);
        locationAndNotificationSubject.onNext(this);
        break;
      case LOCATION_AND_CN_NOTIFICATION:
        setLocationCnItem((PfWorkManager.SimplePingJob) job);
        locationAndCnSubject.onNext(this);
        break;
    }
  }

  private void setNotificationItem(PfWorkManager.PingJob notificationItem) {
    this.notificationItem = notificationItem;
  }

  private void setLocationItem(PfWorkManager.PingJob locationItem) {
    this.locationItem = locationItem;
  }

  private void setFlushItem(PfWorkManager.PingJob flushItem) {
    this.flushItem = flushItem;
  }

  private void setLiveItem(PfWorkManager.PingJob liveItem) {
    this.liveItem = liveItem;
  }

  private void setCnNotificationItem(PfWorkManager.PingJob cnNotificationItem) {
    this.cnNotificationItem = cnNotificationItem;
  }

  private void setLocationNotificationItem(PfWorkManager.SimplePingJob locationNotificationItem) {
    this.locationNotificationItem = locationNotificationItem;
  }

  private void setLocationCnItem(PfWorkManager.SimplePingJob locationCnItem) {
    this.locationCnItem = locationCnItem;
  }

  private PfWorkManager.PingJob getNotificationItem() {
    return notificationItem;
  }

  private PfWorkManager.PingJob getLocationItem() {
    return locationItem;
  }

  private PfWorkManager.PingJob getFlushItem() {
    return flushItem;
  }

  private PfWorkManager.PingJob getLiveItem() {
    return liveItem;
  }

  private PfWorkManager.PingJob getCnNotificationItem() {
    return cnNotificationItem;
  }

  private PfWorkManager.SimplePingJob getLocationNotificationItem() {
    return locationNotificationItem;
  }

  private PfWorkManager.SimplePingJob getLocationCnItem() {
    return locationCnItem;
  }

  /**
   * Runs on the thread the debounce emits on and blocks it until the request ends. Success is
   * recorded only after the request completes; an error skips the record and is logged. The next
   * alarm is set in finally whatever the outcome.
   */
  private static void pingNotification(HeartbeatService service) throws Exception {
    final PfWorkManager.PingJob job = service.getNotificationItem();

    try {
      Rx2Ops.OnCompletable.withWakeLock(service.wakeLock, () -> notificationCompletable(service, job))
              .andThen(Completable.fromAction(() -> recordNotificationSent(job)))
              .blockingAwait();
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "", t);
    } finally {
      scheduleNextAlarm(job);
    }
  }

  private static Completable notificationCompletable(HeartbeatService service, PfWorkManager.PingJob job) throws Exception {
    return service.createNotificationRequest(job);
  }

  private static void recordNotificationSent(PfWorkManager.PingJob job) throws Exception {
    PfWorkManager.recordSuccess(job.getSchedule().getDataType().getPrefKey());
  }

  private static void pingLocation(HeartbeatService service) throws Exception {
    final PfWorkManager.PingJob job = service.getLocationItem();
    try {
      Rx2Ops.OnCompletable.withWakeLock(service.wakeLock, () -> locationCompletable(job))
              .andThen(Completable.fromAction(() -> recordLocationSent(job)))
              .blockingAwait();
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "", t);
    } finally {
      scheduleNextAlarm(job);
    }
  }

  private static Completable locationCompletable(PfWorkManager.PingJob job) throws Exception {
    return PfWorkManager.recordLocation(job);
  }

  private static void recordLocationSent(PfWorkManager.PingJob job) throws Exception {
    PfWorkManager.recordSuccess(job.getSchedule().getDataType().getPrefKey());
  }

  /**
   * Flush records no success, so this path does not advance the last-success time that
   * scheduleNextAlarm reads.
   */
  private static void pingFlush(HeartbeatService service) throws Exception {
    final PfWorkManager.PingJob job = service.getFlushItem();

    try {
      Rx2Ops.OnCompletable.withWakeLock(service.wakeLock, () -> flushCompletable(job))
              .blockingAwait();
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "", t);
    } finally {
      scheduleNextAlarm(job);
    }
  }

  private static Completable flushCompletable(PfWorkManager.PingJob job) throws Exception {
      return PfWorkManager.flushEvents(job);
  }

  /**
   * As with flush, no success is recorded on this path.
   */
  private static void pingLive(HeartbeatService service) throws Exception {
    final PfWorkManager.PingJob job = service.getLiveItem();

    try {
      Rx2Ops.OnCompletable.withWakeLock(service.wakeLock, () -> liveCompletable(job))
              .blockingAwait();
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "", t);
    } finally {
      scheduleNextAlarm(job);
    }
  }

  private static Completable liveCompletable(PfWorkManager.PingJob job) throws Exception {
    return PfWorkManager.startLive(job);
  }

  private static void pingCnNotification(HeartbeatService service) throws Exception {
    final PfWorkManager.PingJob job = service.getCnNotificationItem();

    try {
      Rx2Ops.OnCompletable.withWakeLock(service.wakeLock, () -> cnNotificationCompletable(service, job))
              .andThen(Completable.fromAction(() -> recordCnNotificationSent(job)))
              .blockingAwait();
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "", t);
    } finally {
      scheduleNextAlarm(job);
    }
  }

  private static Completable cnNotificationCompletable(HeartbeatService service, PfWorkManager.PingJob job) throws Exception {
    return service.createCnNotificationRequest(job);
  }

  private static void recordCnNotificationSent(PfWorkManager.PingJob job) throws Exception {
    PfWorkManager.recordSuccess(job.getSchedule().getDataType().getPrefKey());
  }

  /**
   * Sends the notification part first and the location part only if that succeeded.
   * pingLocationData swallows location errors, so success is still recorded under the combined
   * type's key. A failed notification records nothing. The next alarm is set for the combined job
   * either way.
   */
  private static void pingLocationNotification(HeartbeatService service) throws Exception {
    final PfWorkManager.SimplePingJob simpleJob = service.getLocationNotificationItem();

    try {
      if (tryNotificationPing(service, simpleJob.createJob(PfWorkManager.DataType.NOTIFICATION))) {
        pingLocationData(service, simpleJob.createJob(PfWorkManager.DataType.LOCATION));
        PfWorkManager.recordSuccess(simpleJob.getSchedule().getDataType().getPrefKey());
      }
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "", t);
    } finally {
      scheduleNextAlarm(simpleJob);
    }
  }

  /**
   * Follows the same sequence as pingLocationNotification, with the CN_NOTIFICATION request as the
   * first step.
   */
  private static void pingLocationCn(HeartbeatService service) throws Exception {
    final PfWorkManager.SimplePingJob simpleJob = service.getLocationCnItem();

    try {
      if (tryCnNotificationPing(service, simpleJob.createJob(PfWorkManager.DataType.CN_NOTIFICATION))) {
        pingLocationData(service, simpleJob.createJob(PfWorkManager.DataType.LOCATION));
        PfWorkManager.recordSuccess(simpleJob.getSchedule().getDataType().getPrefKey());
      }
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "", t);
    } finally {
      scheduleNextAlarm(simpleJob);
    }
  }

  /**
   * Turns the blocking request's outcome into a flag: true when it completes, false with the error
   * logged.
   */
  private static boolean tryNotificationPing(HeartbeatService service, PfWorkManager.PingJob pingJob) {
    try {
      Rx2Ops.OnCompletable.withWakeLock(service.wakeLock, () -> notificationRequest(service, pingJob))
              .blockingAwait();
      return true;
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "", t);
      return false;
    }
  }

  private static Completable notificationRequest(HeartbeatService service, PfWorkManager.PingJob pingJob) throws Exception {
    return service.createNotificationRequest(pingJob);
  }

  private static boolean tryCnNotificationPing(HeartbeatService service, PfWorkManager.PingJob pingJob) {
    try {
      Rx2Ops.OnCompletable.withWakeLock(service.wakeLock, () -> cnNotificationRequest(service, pingJob))
              .blockingAwait();
      return true;
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "", t);
      return false;
    }
  }

  private static Completable cnNotificationRequest(HeartbeatService service, PfWorkManager.PingJob pingJob) throws Exception {
    return service.createCnNotificationRequest(pingJob);
  }

  /**
   * Errors are logged and not passed on, so the caller's success record does not depend on the
   * location request.
   */
  private static void pingLocationData(HeartbeatService service, PfWorkManager.PingJob pingJob) {
    try {
      Rx2Ops.OnCompletable.withWakeLock(service.wakeLock, () -> locationRequest(pingJob))
              .blockingAwait();
    } catch (Throwable t) {
      Log.e("PfHeartbeat", "", t);
    }
  }

  private static Completable locationRequest(PfWorkManager.PingJob pingJob) throws Exception {
    return PfWorkManager.recordLocation(pingJob);
  }

  /**
   * Deferred so that the params are built and the request sent only on subscribe; the response
   * value is dropped, leaving only completion or error.
   */
  private Completable createNotificationRequest(PfWorkManager.PingJob job) {
    return Single.defer(() -> buildPingSingle(job))
            .ignoreElement();
  }

  /**
   * Writes _reftime, the schedule's delay in milliseconds as text, into the map from getParams;
   * that same map is used for every attempt.
   */
  private static SingleSource<Response> buildPingSingle(PfWorkManager.PingJob job) throws Exception {
    final Map<String, String> params = job.getParams();
    params.put("_reftime", "" + job.getSchedule().getDelayMillis());

    // Each retry resubscribes to the deferred sendPing, so every attempt sends the map as updated
    // by shouldRetry.
    return Single.defer(() -> sendPing(params))
            .map(HeartbeatService::checkSuccess)
            .retry((count, t) -> shouldRetry(params, count, t));
  }

  private static SingleSource<? extends Response> sendPing(Map<String, String> params) throws Exception {
    Log.d("PfHeartbeat", "ping " + params);
    return PfWorkManager.api.init(params);
  }

  /**
   * The body is cast to String. Only a body exactly equal to success passes. Any other text, or a
   * null body reported as empty, becomes a BadResponseTextException, which the retry predicate
   * treats like any other error.
   */
  private static Response checkSuccess(Response response) throws Exception {
    String body = (String) response.body();
    if ("success".equals(body)) {
      return response;
    } else {
      throw new PfWorkManager.BadResponseTextException(body == null ? "" : body);
    }
  }

  /**
   * Records the failure in _retry before the next attempt and allows a retry while count is at
   * most 3. RxJava counts from 1, so the first three errors retry and the fourth ends the chain:
   * four attempts at most.
   */
  private static boolean shouldRetry(
          Map<String, String> params, Integer count, Throwable throwable) throws Exception {
    params.put("_retry", PfWorkManager.formatError(count, throwable));
    return count <= 3;
  }

  private Completable createCnNotificationRequest(PfWorkManager.PingJob job) {
    return Single.defer(() -> buildCnPingSingle(job))
            .ignoreElement();
  }

  /**
   * Sets the same _reftime as buildPingSingle, but this path has no body check and no retry.
   */
  private static SingleSource<? extends Response> buildCnPingSingle(PfWorkManager.PingJob job) throws Exception {
    final Map<String, String> params = job.getParams();
    params.put("_reftime", "" + job.getSchedule().getDelayMillis());

    return CnApiClient.fetchInit(params);
  }

  /**
   * Every accepted action, including an alarm for a single data type, rechecks all stored jobs.
   * Due enabled jobs are dispatched, other enabled jobs get a new alarm, and disabled jobs get
   * neither.
   */
  @Override
  protected void onHandleWork(Intent intent) {
    Log.d("PfHeartbeat", "");

    ImmutableList<PfWorkManager.PingJob> workItems;
    synchronized (PfWorkManager.LOCK) {
      // An empty store means there is no work. The list is copied under the lock because
      // setPendingWorkItems or cancelAllAlarms may replace it while this method runs.
      if (pendingWorkItems == null || pendingWorkItems.isEmpty()) return;
      workItems = ImmutableList.copyOf(pendingWorkItems);
    }

    // A missing or empty action counts as a recheck.
    String intentAction = TextUtils.isEmpty(intent.getAction()) ? "com.pf.heartbeat.RECHECK" : intent.getAction();
    if (intentAction == null) return;

    switch (intentAction) {
      case "PING_NOTIFICATION":
      case "PING_LOCATION":
      case "PING_FLUSH":
      case "PING_LIVE":
      case "PING_CN_NOTIFICATION":
      case "PING_LOCATION_AND_NOTIFICATION":
      case "PING_LOCATION_AND_CN_NOTIFICATION":
      case "com.pf.heartbeat.RECHECK":
        for (PfWorkManager.PingJob job : workItems) {
          if (job.isEnabled()) {
            if (PfWorkManager.isDue(job)) {
              dispatchWorkItem(job);
            } else {
              scheduleNextAlarm(job);
            }
          }
        }
        break;

      // Unrecognised actions are ignored.
      default:
        return;
    }
  }

}
