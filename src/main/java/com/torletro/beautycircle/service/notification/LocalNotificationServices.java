/*
 * Fetches the signed-in brand user's upcoming live notifications, arms one alarm per live, and
 * later posts the system notification when an alarm fires. A request flows from requestNotify
 * through a static PublishSubject into doRequest, which waits for NetworkService.ready, lists
 * notifications with the account token and user id, then stores the response and schedules alarms
 * in processNotifications on the computation scheduler. Shared state is the static preferences
 * file: the set of listed live ids under "live_id_list", plus one entry per live id marking an
 * armed alarm, which hasAlarm checks so repeated requests don't arm the same live twice. On API 23
 * and up the alarm's PendingIntent targets LocalNotificationReceiver. Below 23 it restarts this
 * service with the NOTIFY action, which rebuilds a NotificationInfo from the extras and passes it
 * to showNotification.
 */
package com.torletro.beautycircle.service.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.PfSafeJobIntentService;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.utility.AccountManager;
import com.google.common.primitives.Ints;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.PromisedTask;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.model.network.NetworkManager;
import ycl.livecore.utility.LiveUtils;

/**
 * Loads live notifications from the network, schedules alarms for them
 * and shows them via {@link NotificationManager}.
 */
public class LocalNotificationServices extends PfSafeJobIntentService {
    private static final String TAG = "LocalNotificationServices";

    /**
     * Backs all stored state. "live_response" holds the last successful response as a string,
     * "live_id_list" holds the ids from the latest list, and each live id string is a key set to
     * true once its alarm was scheduled. Every write commits at once.
     */
    private static final PreferencesWrapper preferences = new PreferencesWrapper(PfCommon.getContext(),
            "LocalNotificationServices.xml");
    /**
     * Funnels every requestNotify call into the single subscriber created in the static block
     * below. Because that block runs at class initialization, the subscriber exists before any
     * static requestNotify call can publish.
     */
    private static final PublishSubject<Boolean> requestSubject = PublishSubject.create();
    /**
     * Holds the one subscription made in the static block for the life of the class.
     */
    private static final Disposable requestDisposable;

    static {
        // Calls doRequest on whatever thread calls onNext. Each request builds a fresh chain, so
        // overlapping requests run side by side rather than queue.
        requestDisposable = requestSubject.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                handleRequest(aBoolean);
            }

            public void handleRequest(Boolean aBoolean) {
                // Catches anything thrown while building or subscribing. Without this catch, a
                // throw in accept would end the subscription, and later requests would reach no
                // subscriber.
                try {
                    // The flag comes from requestNotify. Both branches subscribe to the returned
                    // Completable.
                    if (aBoolean) {
                        doRequest().subscribe();
                    } else {
                        doRequest().subscribe();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "", e);
                }
            }
        });
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved rootIntent: " + rootIntent);
        try {
            // When the app's task is removed, this enqueues a REQUEST job under job id 1001 so
            // alarms are refreshed through onHandleWork. Enqueue failures are logged so that
            // super.onTaskRemoved still runs.
            Intent intent = new Intent("com.torletro.beautycircle.service.notification.REQUEST")
                    .setClass(getApplicationContext(),
                            LocalNotificationServices.class);
            JobIntentService.enqueueWork(getApplicationContext(),
                    LocalNotificationServices.class,
                    1001,
                    intent);
        } catch (Throwable e) {
            Log.wtf(TAG, e);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        Log.d(TAG, "onHandleWork");
        Log.d(TAG, "intent: " + intent.getAction());
        Log.d(TAG, "intent extra: " + intent.getExtras());

        // A switch on a null String throws, so intents without an action are dropped here.
        if (intent.getAction() == null) {
            return;
        }
        // Maps the action to 0 for REQUEST and 1 for NOTIFY; any other action leaves -1 and does
        // nothing.
        int i = -1;
        switch (intent.getAction()) {
            case "com.torletro.beautycircle.service.notification.REQUEST":
                i = 0;
                break;
            case "com.torletro.beautycircle.service.notification.NOTIFY":
                i = 1;
                break;
            default: break;
        }
        switch (i) {
            case 0:
                // Only publishes the request; the network work continues in callbacks, so
                // onHandleWork can return before it finishes.
                requestNotify(true);
                break;
            case 1:
                // NOTIFY intents come from the pre-M path in setAlarm, whose extras were written
                // by putNotificationExtras; an intent without extras shows nothing.
                if (intent.getExtras() != null) {
                    NotificationInfo info = new NotificationInfo(intent.getExtras());
                    showNotification(info);
                }
                break;
            default: break;
        }
    }

    /**
     * Any caller can trigger a refresh; the flag reaches handleRequest unchanged.
     */
    public static void requestNotify(boolean clean) {
        requestSubject.onNext(clean);
    }

    /**
     * Builds a cold chain: wait for NetworkService.ready, list the notifications, then process
     * them. Nothing runs until the returned Completable is subscribed.
     */
    private static Completable doRequest() {
        Log.d(TAG, "doRequest");
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final SingleEmitter<Boolean> emitter) throws Exception {
                Log.d(TAG, "doRequest - call");
                NetworkService.ready().then(new PromisedTask.ResultCallback<NetworkService>() {
                    @Override
                    protected void onDone(NetworkService value) {
                        onNetworkReady(value);
                    }

                    protected void onNetworkReady(NetworkService service) {
                        Log.d(TAG, "NetworkManager.instance().done");
                        // The emitted true only signals readiness; listNotifications ignores its
                        // argument.
                        emitter.onSuccess(true);
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        super.onError(error);
                        // The forwarded error is turned into true by the onErrorReturn below, so
                        // the listing is still attempted when the network service fails to get
                        // ready.
                        emitter.onError(error);
                    }
                });
            }
        }).onErrorReturn(new Function<Throwable, Boolean>() {
            @Override
            public Boolean apply(Throwable o) throws Exception {
                return onError(o);
            }

            public Boolean onError(Throwable t) {
                Log.d(TAG, "NetworkManager.instance() error", t);
                return true;
            }
        }).flatMapCompletable(new Function<Boolean, Completable>() {
            @Override
            public Completable apply(Boolean o) throws Exception {
                return listNotifications(o);
            }

            public Completable listNotifications(Boolean bIgnored) {
                // Fails early unless a token, a user id and a non-empty brand list are all
                // present. Otherwise it calls NetworkLive.listNotification and maps done, error
                // code and cancel onto the emitter.
                return Single.create(new SingleOnSubscribe<Live.ListNotificationResponse>() {
                    @Override
                    public void subscribe(final SingleEmitter<Live.ListNotificationResponse> emitter) throws Exception {
                        final String token = AccountManager.getAccountToken();
                        final Long userId = AccountManager.getUserId();
                        Log.d(TAG, "NetworkLive.listNotification hasToken: " + (token != null) + ", userId: " + userId);
                        // A missing precondition becomes an error, which the later onErrorReturn
                        // handles, so neither listNotification nor processNotifications runs.
                        if (token == null || userId == null || !isBrandUser()) {
                            emitter.onError(new Throwable("hasToken: " + (token != null) + ", userId: " + userId + ", isBrandUser: " + isBrandUser()));
                        } else {
                            NetworkLive.listNotification(token, userId)
                                    .then(new PromisedTask.ResultCallback<Live.ListNotificationResponse>() {
                                        @Override
                                        protected void onDone(Live.ListNotificationResponse value) {
                                            onListNotification(value);
                                        }

                                        protected void onListNotification(Live.ListNotificationResponse response) {
                                            Log.d(TAG, "NetworkManager.listNotification() result: " + response);
                                            emitter.onSuccess(response);
                                        }

                                        @Override
                                        protected void onError(int errCode) {
                                            Log.d(TAG, "NetworkManager.listNotification() onError: " + errCode);
                                            // Server error codes and cancellation both become
                                            // plain Throwables, so downstream they are handled the
                                            // same as a failed precondition.
                                            emitter.onError(new Throwable("listNotification error: " + errCode));
                                        }

                                        @Override
                                        protected void onCancelled() {
                                            Log.d(TAG, "NetworkManager.listNotification() onCancelled");
                                            emitter.onError(new Throwable("listNotification cancelled"));
                                        }
                                    });
                        }
                    }
                })
                        .observeOn(Schedulers.computation())
                        .onErrorReturn(new Function<Throwable, Live.ListNotificationResponse>() {
                            @Override
                            public Live.ListNotificationResponse apply(Throwable o) throws Exception {
                                return onError(o);
                            }

                            public Live.ListNotificationResponse onError(Throwable e) {
                                Log.d(TAG, "NetworkManager.listNotification()", e);
                                return null;
                            }
                        })
                        .doOnSuccess(new Consumer<Live.ListNotificationResponse>() {
                            @Override
                            public void accept(Live.ListNotificationResponse listNotificationResponse) throws Exception {
                                handleResponse(listNotificationResponse);
                            }

                            // Runs after observeOn(computation), so preference writes and alarm
                            // setup happen off the caller's thread. A null response is skipped.
                            public void handleResponse(Live.ListNotificationResponse response) {
                                Log.d(TAG, "NetworkManager.listNotification() response: " + response);
                                if (response != null) {
                                    processNotifications(response);
                                }
                            }
                        })
                        .ignoreElement();
            }
        });
    }

    // Create an alarm for the scheduled notification task
    private static void scheduleAlarm(@NonNull final Live.Notification notification) {
        Log.d(TAG, "setupAlarm: " + notification);
        // The alarm fires notifyOffset minutes before the parsed start; a null offset counts as
        // zero. Example: a start of 10,000,000 ms with an offset of 15 gives 10,000,000 − 900,000
        // = 9,100,000 ms. The window of 0 is used only on the setWindow path.
        long alarmTime = LiveUtils.parseTimeMillis(notification.startTime) - TimeUnit.MINUTES.toMillis(Defaults.orZero(notification.notifyOffset));
        long windowTime = 0;
        setAlarm(alarmTime, windowTime, notification);
    }

    private static void setAlarm(long alarmTime, long windowTime, @NonNull final Live.Notification notification) {
        Context context = PfCommon.getContext();
        // On API 23 and up the alarm goes to LocalNotificationReceiver with the user id added, and
        // is set only while a user is signed in. Below 23 it restarts this service with the NOTIFY
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final UserInfo userInfo = AccountManager.getUserInfo();
            if (userInfo != null) {
                Intent intent = new Intent().setClass(context, LocalNotificationReceiver.class);
                // PendingIntents that share request code 0 and differ only in extras count as
                // equal. The per-live data URI keeps each live's intent distinct, so lives don't
                // overwrite one another's alarm.
                intent.setData(Uri.parse("livealarm://" + notification.liveId));
                NotificationInfo.putNotificationExtras(notification, intent);
                intent.putExtra("KEY_USER_ID", userInfo.id);
                // FLAG_UPDATE_CURRENT refreshes the extras when the same live is scheduled again;
                // FLAG_ONE_SHOT lets the PendingIntent be sent once.
                PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                int wakeUpType = 0; // AlarmManager.RTC_WAKEUP
                registerAlarm(wakeUpType, alarmTime, windowTime, broadcast);
            }
        } else {
            Intent intent = new Intent("com.torletro.beautycircle.service.notification.NOTIFY").setClass(context, LocalNotificationServices.class);
            intent.setData(Uri.parse("livealarm://" + notification.liveId));
            NotificationInfo.putNotificationExtras(notification, intent);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            int wakeUpType = 0; // AlarmManager.RTC_WAKEUP
            registerAlarm(wakeUpType, alarmTime, windowTime, pendingIntent);
        }
    }

    /**
     * Uses setExactAndAllowWhileIdle on 23 and up, so the alarm can fire while the device is idle.
     * It uses setWindow on 19 to 22, where a window of 0 asks for the exact time, and plain set
     * below 19. Failures are logged only on 19 and up; on older versions they propagate to the
     * caller.
     */
    private static void registerAlarm(int wakeUpType, long alarmTime, long windowTime, PendingIntent broadcast) {
        AlarmManager am = (AlarmManager) PfCommon.getContext().getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Preconditions2.checkNotNull(am)
                            .setExactAndAllowWhileIdle(wakeUpType, alarmTime, broadcast);
                } else {
                    Preconditions2.checkNotNull(am)
                            .setWindow(wakeUpType, alarmTime, windowTime, broadcast);
                }
            } catch (Throwable throwable) {
                Log.wtf(TAG, throwable);
            }
        } else {
            Preconditions2.checkNotNull(am).set(wakeUpType, alarmTime, broadcast);
        }
    }

    private static void showNotification(@NonNull final NotificationInfo info) {
        Log.d(TAG, "showNotification: " + info);
        // Posts only after NetworkService is ready, and only while the user still has a brand list
        // and the app is not the Ymk4b flavor.
        NetworkService.ready().then(new PromisedTask.ResultCallback<NetworkService>() {

            @Override
            protected void onDone(NetworkService value) {
                onNetworkReady(value);
            }

            protected void onNetworkReady(NetworkService service) {
                Log.d(TAG, "showNotification initResponse: " + NetworkManager.initResponse);
                if (isBrandUser() && !PackageUtils.isYmk4bFlavor()) {
                    Log.d(TAG, "showNotification - is brand user: " + NetworkManager.initResponse.misc.brandList);
                    postNotification(info);
                }
            }
        });
    }

    static void postNotification(@NonNull NotificationInfo info) {
        Log.d(TAG, "showNotificationImpl: " + info);

        Context context = PfCommon.getContext();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);

        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme(PfCommon.getContext().getString(R.string.bc_scheme));
        // A positive offset links to the live EPG host with BRAND_USER_ID as a query parameter. An
        // offset of 0, including a missing extra, links to the live host with the live id as a
        // path segment.
        if (info.notifyOffset > 0) {
            uriBuilder.authority(PfCommon.getContext().getString(R.string.bc_host_live_epg))
                    .appendQueryParameter("BRAND_USER_ID", String.valueOf(info.brandUserId));
        } else {
            uriBuilder.authority(PfCommon.getContext().getString(R.string.bc_host_live))
                    .appendPath(String.valueOf(info.liveId));
        }

        Intent deepLinkIntent = new Intent(context, DeepLinkActivity.class);
        deepLinkIntent.setData(uriBuilder.build());
        // Deep links for different lives differ in data and stay separate. For the same URI,
        // FLAG_CANCEL_CURRENT drops the old PendingIntent and creates a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, deepLinkIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Tapping opens DeepLinkActivity and dismisses the notification; no sound is set.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .setLights(0xffa20037, 1000, 1000)
                .setColor(0xffa20037)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(info.message))
                .setContentTitle(info.title)
                .setContentText(info.message)
                .setTicker(info.message)
                .setSound(null)
                .setContentIntent(pendingIntent);

        // On API 26 and up the notification is assigned the default channel when PfCommon provides
        // one; otherwise no channel id is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = PfCommon.getDefaultNotificationChannel();
            if (channel != null) {
                mBuilder.setChannelId(channel.getId());
            }
        }

        // The notification id is the live id, so a repeat for the same live replaces its earlier
        // notification; the tag keeps it apart from the app's other notifications, whose ids
        // (PushIdGenerator's) may equal a live id. checkedCast throws for ids outside the int range.
        int notifyId = Ints.checkedCast(info.liveId);
        if (notificationManager != null) {
            // Cancelling before notify removes any earlier entry for this live, so the new one is
            // posted fresh rather than updated in place.
            notificationManager.cancel("livealarm", notifyId);
            notificationManager.notify("livealarm", notifyId, mBuilder.build());
        }
    }

    /**
     * Acts only when the status equals "success" in any letter case. It stores the raw response,
     * rewrites the listed id set, then arms each listed live that is not yet recorded. Recording
     * comes after scheduling, so a throw in scheduleAlarm leaves that live unrecorded and the next
     * request tries it again.
     */
    private static void processNotifications(@NonNull Live.ListNotificationResponse response) {
        Log.d(TAG, "processNotifications: " + response);

        if (!"success".equalsIgnoreCase(response._status)) {
            return;
        }

        recordNotifications(response);
        if (response.notifications != null) {
            updateLiveIds(response.notifications);

            for (Live.Notification notification : response.notifications) {
                // Recorded lives are skipped on later requests. A live with a null id is never
                // recorded, so it is scheduled on every request.
                if (hasAlarm(notification)) {
                    continue;
                }

                scheduleAlarm(notification);
                recordLiveNotification(notification);
            }
        }
    }

    private static void recordNotifications(@NonNull Live.ListNotificationResponse response) {
        Log.d(TAG, "recordNotifications: " + response);

        preferences.putStringAndCommit("live_response", response.toString());
    }

    /**
     * Removes the per-live entries of ids dropped since the last list, so a live that reappears
     * later is scheduled again. Example: stored {1,2,3} and a new list {2,4} remove entries 1 and
     * 3 and store {2,4}.
     */
    private static void updateLiveIds(@NonNull Iterable<Live.Notification> notifications) {
        if (notifications == null) {
            return;
        }

        Log.d(TAG, "updateLiveIds: " + notifications);
        // Copies the stored set so that removeAll below works on a private copy.
        final Set<String> oldIds = new HashSet<>(preferences.getStringSet("live_id_list", new HashSet<String>()));
        Set<String> ids = new HashSet<>();
        for (Live.Notification notification : notifications) {
            ids.add(String.valueOf(notification.liveId));
        }

        Log.d(TAG, "oldLiveIds: " + oldIds);
        oldIds.removeAll(ids);

        // Forget the records of lives that are no longer listed.
        removeLiveIds(oldIds);

        Log.d(TAG, "liveIds: " + ids);
        preferences.putStringSetAndCommit("live_id_list", ids);
    }

    private static void removeLiveIds(@NonNull Set<String> oldIds) {
        for (String id : oldIds) {
            preferences.removeAndCommit(id);
        }
    }

    private static void recordLiveNotification(@NonNull Live.Notification notification) {
        Log.d(TAG, "recordLiveNotification: " + notification);

        if (notification.liveId != null) {
            preferences.putBooleanAndCommit(notification.liveId.toString(), true);
        }
    }

    /**
     * Returns true once recordLiveNotification stored the id key. Only the key's presence counts,
     * not its boolean value.
     */
    private static boolean hasAlarm(@NonNull Live.Notification notification) {
        Log.d(TAG, "hasAlarm: " + notification);

        if (notification.liveId != null) {
            return preferences.contains(notification.liveId.toString());
        } else {
            return false;
        }
    }

    /**
     * False until NetworkManager.initResponse has loaded with a misc section carrying a non-empty
     * brand list.
     */
    private static boolean isBrandUser() {
        return NetworkManager.initResponse != null
                && NetworkManager.initResponse.misc != null
                && !CollectionUtils.isEmpty(NetworkManager.initResponse.misc.brandList);
    }

    /**
     * Carries a notification through intent extras: putNotificationExtras writes the keys, and the
     * constructor reads them back with the start time already parsed to millis. A missing long
     * reads as 0 and a missing string as null.
     */
    static class NotificationInfo {
        long liveId;
        long brandUserId;
        long startTime;
        long notifyOffset;
        String title;
        String message;

        NotificationInfo(@NonNull Bundle extras) {
            liveId = extras.getLong("notify_live_id");
            brandUserId = extras.getLong("notify_brand_user_id");
            startTime = extras.getLong("notify_start_time");
            notifyOffset = extras.getLong("notify_offset");
            title = extras.getString("notify_title");
            message = extras.getString("notify_message");
        }

        static void putNotificationExtras(@NonNull Live.Notification notification,
                                   @NonNull Intent intent) {
            intent.putExtra("notify_live_id", notification.liveId);
            intent.putExtra("notify_brand_user_id",
                    notification.brandUserId);
            intent.putExtra("notify_start_time", LiveUtils.parseTimeMillis(notification.startTime));
            intent.putExtra("notify_offset", notification.notifyOffset);
            intent.putExtra("notify_title", notification.title);
            intent.putExtra("notify_message", notification.notifyMsg);
        }

        @Override
        public String toString() {
            return "Notification info [liveId: " + liveId + ", brandUserId: " + brandUserId + ", title: " + title
                    + ", message: " + message + "startTime: " + startTime + ", offset: " + notifyOffset + "]";
        }
    }
}
