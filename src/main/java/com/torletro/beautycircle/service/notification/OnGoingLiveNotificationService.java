/*
 * Checks through the live API whether a live is ongoing, then shows or hides a banner on the
 * current BaseActivity, with optional delayed retries. A job with a positive retry count first
 * clears pending retries from the main handler. queryOnGoingLive then asks whether the live tab is
 * enabled, and only if it is does it list active lives on a single-thread executor. When the first
 * listed live is ongoing it gets a banner whose button launches it. An empty list or any failure
 * hides the banner and, while the count is above zero, enqueues a new job with one fewer retry
 * after five minutes.
 */
package com.torletro.beautycircle.service.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.PfSafeJobIntentService;
import android.text.format.DateUtils;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.utility.BcFeatureUtils;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.PfCommon;
import com.pf.common.android.ActivityTracker;
import com.pf.common.android.PackageUtils;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ycl.daltarex.model.Live;
import ycl.livecore.utility.LiveUtils;

/**
 *  Looks for an ongoing live and, if there is one, shows a banner on the current activity.
 */
public class OnGoingLiveNotificationService extends PfSafeJobIntentService{
    private static final String TAG = "OnGoingLiveNotificationService";
    private static final String ACTION_REQUEST = "com.torletro.beautycircle.service.notification."+ TAG + ".ACTION_REQUEST";
    private static final String ACTION_NOTIFY = "com.torletro.beautycircle.service.notification."+ TAG + ".ACTION_NOTIFY";
    private static final String INTENT_KEY_RETRY_COUNT = "OnGoingLiveNotificationService_INTENT_KEY_RETRY_COUNT";
    private static final long RETRY_TIMEOUT = 5 * DateUtils.MINUTE_IN_MILLIS;
    private static final Random random = new Random();

    /**
     * The transformAsync step runs on this one background thread, so list queries start one at a
     * time.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private static final List<String> notifyPackages = Collections.unmodifiableList(
            Arrays.asList("sbn"));

    /**
     * Retries are posted here rather than through the system, so a pending retry is lost if the
     * process ends.
     */
    private static final Handler mainHandler= new Handler(Looper.getMainLooper());

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "onHandleWork");
        Log.d(TAG, "intent: " + intent.getAction());
        // A missing extra means 0: one check with no follow-up.
        int retryCount = intent.getIntExtra(INTENT_KEY_RETRY_COUNT, 0);
        Log.d(TAG, "intent retry: " + retryCount);
        // removeCallbacksAndMessages(null) clears every pending post on the shared static handler,
        // so a retry job cancels any other pending retry before checking.
        if (retryCount > 0) {
            // Remove the duplicate retry
            mainHandler.removeCallbacksAndMessages(null);
        }

        if (intent.getAction() == null) {
            return;
        }

        int i = -1;
        switch (intent.getAction()) {
            case ACTION_REQUEST:
                i = 0;
                break;
            case ACTION_NOTIFY:
                i = 1;
                break;
            default: break;
        }

        // REQUEST and NOTIFY take the same path.
        switch (i) {
            case 0:
                checkOnGoingLive(retryCount);
                break;
            case 1:
                checkOnGoingLive(retryCount);
                break;
            default: break;
        }
    }

    /**
     * Banner changes are posted through runOnMainThread and apply to whichever activity is current
     * when they run.
     */
    private void checkOnGoingLive(final int retryCount) {
        FutureUtils.attach(queryOnGoingLive(), new FutureCallback<Live.ListLiveResponse>() {
            @Override
            public void onSuccess(@NonNull Live.ListLiveResponse listLiveResponse) {
                handleResponse(listLiveResponse);
            }

            public void handleResponse(Live.ListLiveResponse response) {
                // Only the first result is used. If it is not ongoing, showNotificationIfNecessary
                // returns false and neither hide nor retry happens.
                if (response != null && !CollectionUtils.isEmpty(response.results)) {
                    // An ongoing live was found; show its banner.
                    showNotificationIfNecessary(response.results.get(0));
                } else {
                    Log.d(TAG, "OnGoing live is none, hideNotification");
                    PfCommon.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = ActivityTracker.getCurrentActivity();
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).getNotificationBanner().hide();
                            }
                        }
                    });
                    scheduleRetry();
                }

            }

            @Override
            public void onFailure(@NonNull Throwable thrown) {
                Log.d(TAG, "onFailure:" + thrown.getMessage());
                PfCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = ActivityTracker.getCurrentActivity();
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).getNotificationBanner().hide();
                        }
                    }
                });
                scheduleRetry();
            }

            private void scheduleRetry() {
                // A count of 0 ends the chain; each retry enqueues job 1002 with the count lowered
                // by one. Example: with count 2, a failure retries with 1 after five minutes, then
                // with 0, and then stops.
                if (retryCount > 0) {
                    Log.d(TAG, "retry after " + RETRY_TIMEOUT + " ms, retry count:" + retryCount);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JobIntentService.enqueueWork(getApplicationContext(),
                                    OnGoingLiveNotificationService.class,
                                    1002,
                                    createRetryIntent(PfCommon.getContext(), retryCount - 1));
                        }
                    }, RETRY_TIMEOUT);
                }
            }
        });
    }

    /**
     * Returns true once a banner has been requested, but the banner appears only if the current
     * activity is a BaseActivity when the posted runnable runs. A missing avatar or host name
     * becomes an empty string.
     */
    private boolean showNotificationIfNecessary(@NonNull final Live.GetLiveInfoResponse liveInfo) {
        Log.d(TAG, "showNotificationIfNecessary:" + liveInfo);
        if (!LiveUtils.isLiveOngoing(liveInfo)) {
            return false;
        }
        Log.d(TAG, "OnGoing live:"
                + liveInfo.liveId + ", " + liveInfo.hostName + ", " + liveInfo.title + ", showNotification");

        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityTracker.getCurrentActivity();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).setNotificationBanner(new NotificationBanners.BannerInfo(liveInfo.liveId,
                            Defaults.orEmpty(liveInfo.hostAvatar), Defaults.orEmpty(liveInfo.hostName),
                            PfCommon.getContext().getString(R.string.bc_notification_live_now),
                            new Callable() {
                                @Override
                                public Object call() throws Exception {
                                    return startLive();
                                }

                                // Launches from the activity current at tap time, not the one the
                                // banner was set on; it does nothing if no activity is tracked.
                                public Void startLive() throws Exception {
                                    Activity currentActivity = ActivityTracker.getCurrentActivity();
                                    if(currentActivity != null) {
                                        LiveIntentUtils.liveIntentBuilder(currentActivity)
                                                .setFromNotification(true)
                                                .setLiveId(liveInfo.liveId)
                                                .launch();
                                    }
                                    return null;
                                }
                            })).show();
                }
            }
        });
        return true;
    }

    /**
     * Package filter passed to listActiveLives: the fixed list for the Ybc app flavor, and empty
     * otherwise.
     */
    private List<String> getNotifyPackages() {
        return PackageUtils.isYbcAppFlavor() ? notifyPackages : Collections.<String>emptyList();
    }

    private ListenableFuture<Live.ListLiveResponse> queryOnGoingLive() {
        return Futures.transformAsync(BcFeatureUtils.isLiveTabEnabledAsync(), new AsyncFunction<Boolean, Live.ListLiveResponse>() {
            @Override
            public ListenableFuture<Live.ListLiveResponse> apply(@Nullable Boolean aBoolean) throws Exception {
                return queryLive(aBoolean);
            }

            public ListenableFuture<Live.ListLiveResponse> queryLive(Boolean enabled) throws Exception {
                // A disabled live tab becomes a failed future, so it hides the banner and retries
                // just like a network failure.
                if (enabled) {
                    return LiveUtils.listActiveLives(new ArrayList<String>(), 0L, getNotifyPackages());
                }
                return Futures.immediateFailedFuture(new RuntimeException("No live"));
            }
        }, executor);
    }

    /**
     * A count of n gives one check plus up to n retries, five minutes apart, while the result
     * stays empty or failed.
     */
    public static Intent createRetryIntent(@NonNull Context context, int retryCount) {
        Intent intent = new Intent(ACTION_REQUEST).setClass(context, OnGoingLiveNotificationService.class);
        intent.putExtra(INTENT_KEY_RETRY_COUNT, retryCount);
        return intent;
    }
}
