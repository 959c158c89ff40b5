/*
 * Routes users to the live-streaming screens. LiveIntentBuilder takes a live info object, or
 * fetches one by id, and then branches on its status. A Started or Paused live opens the audience
 * screen with a serialized LiveRoomInfo extra. An Ended live opens its post, and any other status
 * falls back to the EPG screen. ReplayIntentBuilder overrides launch to play the replay URL
 * instead. The deprecated static methods repeat the same status flow. openMostViewedLive pages
 * through started lives and opens the one with the most viewers. The remaining helpers start coin,
 * coupon and test activities with their extras.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.LiveAudienceActivity;
import com.torletro.beautycircle.controller.activity.LiveCoinActivity;
import com.torletro.beautycircle.controller.activity.LiveCoinBalanceActivity;
import com.torletro.beautycircle.controller.activity.LiveCoinHistoryActivity;
import com.torletro.beautycircle.controller.activity.LiveCouponExchangeActivity;
import com.torletro.beautycircle.controller.activity.LiveEpgActivity;
import com.torletro.beautycircle.controller.activity.LiveMyCouponWalletActivity;
import com.torletro.beautycircle.controller.activity.LiveReplayActivity;
import com.torletro.beautycircle.controller.activity.LiveTestActivity;
import com.torletro.beautycircle.controller.clflurry.LiveSourceTracker;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.google.android.exoplayer2.util.Util;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.PackageUtils;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.HttpLogEntry;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ui.dialogs.AlertDialog;

import ycl.daltarex.clflurry.Event2;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.model.network.NetworkManager;
import ycl.daltarex.pages.live.LiveRoomInfo;

public final class LiveIntentUtils {

    public static class LiveIntentBuilder {

        protected final Context context;
        /**
         * Consulted only when no liveInfo was supplied, as the id passed to fetchLiveInfo.
         */
        protected long liveId;
        protected Live.GetLiveInfoResponse liveInfo;
        /**
         * When non-empty, it is recorded with LiveSourceTracker and also passed to
         * Intents.openPost for ended lives.
         */
        protected String source;
        /**
         * Sent to the audience screen as a boolean extra whose key is the BACK_TARGET_FINISH
         * string resource.
         */
        protected boolean finishOnBack;
        /** The live is opened from the ongoing-live banner. */
        protected boolean fromNotification;

        private LiveIntentBuilder(Context context) {
            this.context = context;
        }

        public LiveIntentBuilder setLiveId(long liveId) {
            this.liveId = liveId;
            return this;
        }

        public LiveIntentBuilder setFinishOnBack(boolean finishOnBack) {
            this.finishOnBack = finishOnBack;
            return this;
        }

        public LiveIntentBuilder setFromNotification(boolean fromNotification) {
            this.fromNotification = fromNotification;
            return this;
        }

        public LiveIntentBuilder setLiveInfo(Live.GetLiveInfoResponse liveInfo) {
            this.liveInfo = liveInfo;
            return this;
        }

        /**
         * A supplied liveInfo takes precedence, with no network call. Otherwise the info is
         * fetched by liveId, and any fetch failure falls back to the EPG screen.
         */
        public void launch() {
            if(liveInfo != null) {
                openLiveRoom(liveInfo);
                return;
            }
            FutureUtils.attach(fetchLiveInfo(liveId), new FutureCallback<Live.GetLiveInfoResponse>() {
                @Override
                public void onSuccess(Live.GetLiveInfoResponse result) {
                    openLiveRoom(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.d(TAG, "" + t);
                    LiveIntentUtils.openEpg(context);
                }
            });
        }

        private void openLiveRoom(final Live.GetLiveInfoResponse liveInfo) {
            // Only Started and Paused proceed to playback. An Ended live with an Activity context
            // opens its post, or does nothing when postId is null. Every other combination,
            // including Ended with a non-Activity context, shows a debug toast and opens the EPG.
            if (NetworkLive.Status.fromValue(liveInfo.status) != NetworkLive.Status.Started &&
                NetworkLive.Status.fromValue(liveInfo.status) != NetworkLive.Status.Paused) {
                if (NetworkLive.Status.fromValue(liveInfo.status) == NetworkLive.Status.Ended &&
                    context instanceof Activity) {
                    if (liveInfo.postId != null) {
                        final Activity activity = (Activity) context;
                        NetworkPost.queryCompletePost(null, liveInfo.postId, null).then(new PromisedTask.ResultCallback<CompletePost>() {
                            @Override
                            protected void onDone(CompletePost result) {
                                // The HangupFilters check runs inside the callback, so it is
                                // judged when the post query completes rather than when launch was
                                // called.
                                if (HangupFilters.forActivity(activity).pass() && result != null && result.mainPost != null) {
                                    Intents.openPost((Activity) context, result.mainPost.toString(), true, 0, source, source, liveInfo.liveId.toString());
                                }
                            }

                            @Override
                            public void onError(int nErrorCode) {
                                if (HangupFilters.forActivity(activity).pass()) {
                                    // On a post query error, a titleless dialog shows the
                                    // network-off message, and its leave button calls the
                                    // activity's onBackPressed.
                                    new AlertDialog.StyledBuilder(activity).useNoTitleStyle().setPositiveButton(R.string.bc_dialog_button_leave, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.onBackPressed();
                                        }
                                    }).setTitle(String.format(DisplayUtils.getString(R.string.bc_error_network_off))).show();
                                }
                            }
                        });
                    }
                } else {
                    String banner = null;
                    Toasts.showDebug("Invalid live, status:" + liveInfo.status + ", bannerUrl" + banner);
                    openEpg(context);
                }
                return;
            }

            if (!TextUtils.isEmpty(source)) {
                LiveSourceTracker.setSource(source);
            }

            String uri;
            if (TextUtils.isEmpty(liveInfo.pullUrlSecure)) {
                uri = liveInfo.pullUrl;
            } else uri = liveInfo.pullUrlSecure;
            Intents.Launcher builder;

            // For different package
            if(PackageUtils.isYmkFlavor()) {
                 builder = Intents.Launcher.from(context).setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(cameraLiveAudienceUrl));
            }
            else {
                builder = Intents.Launcher.from(context).setTarget(LiveAudienceActivity.class);
            }

            // setFlags replaces any existing flags with CLEAR_TOP only. The room info is passed as
            // its toString form, and the stream type is inferred from the chosen uri by
            // ExoPlayer's Util.inferContentType.
            builder.getIntent()
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("BaseLiveFragment_KEY_LIVE_ROOM_INFO", new LiveRoomInfo.LiveRoomInfoBuilder()
                    .setLive(liveInfo)
                    .setContentFallbackUrl(liveInfo.pullUrl)
                    .setContentUrl(uri)
                    .setContentType(Util.inferContentType(uri))
                    .build()
                    .toString()
            ).putExtra(context.getResources().getString(R.string.BACK_TARGET_FINISH),
                    finishOnBack);
            builder.start();
        }
    }

    /**
     * The launch override reads liveInfo directly and never consults liveId, so setLiveInfo must
     * be called before launch.
     */
    public static class ReplayIntentBuilder extends LiveIntentBuilder {
        private ReplayIntentBuilder(Context context) {
            super(context);
        }

        @Override
        public void launch() {
            String replay = liveInfo.replayUrl;

            // Any status is accepted here; only an empty replayUrl sends the user to the EPG.
            if (TextUtils.isEmpty(replay)) {
                Toasts.showDebug("Invalid live, status:" + liveInfo.status + ", bannerUrl" + replay);
                openEpg(context);
                return;
            }
            Intents.Launcher builder = Intents.Launcher.from(context).setTarget(LiveReplayActivity.class);
            // Unlike the live path, no fallback URL and no finish-on-back extra are added.
            builder.getIntent()
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("BaseLiveFragment_KEY_LIVE_ROOM_INFO", new LiveRoomInfo.LiveRoomInfoBuilder()
                            .setLive(liveInfo)
                            .setContentUrl(replay)
                            .setContentType(Util.inferContentType(replay))
                            .build()
                            .toString()
                    );
            builder.start();
        }
    }

    private static final String TAG = "LiveIntentUtils";
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

    public static final String cameraLiveAudienceUrl = PackageUtils.getFlavorShortName() + "://camera_live_audience";
    public static final String cameraPostReplayUrl = PackageUtils.getFlavorShortName() + "://camera_post_replay";

    @Deprecated
    public static void startLiveIntent(Context context, Live.GetLiveInfoResponse liveInfoProxy, String source) {
        // Follows the same status rules as openLiveRoom, with three differences: an Ended live
        // opens the post by id directly without a query, an Ended live with a null postId does
        // nothing, and no finish-on-back extra is sent.
        if (NetworkLive.Status.fromValue(liveInfoProxy.status) != NetworkLive.Status.Started &&
                NetworkLive.Status.fromValue(liveInfoProxy.status) != NetworkLive.Status.Paused) {
            if(NetworkLive.Status.fromValue(liveInfoProxy.status) == NetworkLive.Status.Ended &&
                    context instanceof Activity) {
                if(liveInfoProxy.postId != null) {
                    Intents.openPostById((Activity) context, liveInfoProxy.postId, true, 0, source, "", source, liveInfoProxy.liveId.toString());
                }
                return;
            }
            String banner = null;
            Toasts.showDebug("Invalid live, status:" + liveInfoProxy.status + ", bannerUrl" + banner);
            openEpg(context);
            return;
        }

        if (!TextUtils.isEmpty(source)) {
            LiveSourceTracker.setSource(source);
        }

        String contentUrl;
        if (TextUtils.isEmpty(liveInfoProxy.pullUrlSecure)) {
            contentUrl = liveInfoProxy.pullUrl;
        } else contentUrl = liveInfoProxy.pullUrlSecure;

        Intents.Launcher builder;

        // For different package
        if(PackageUtils.isYmkFlavor()) {
            builder = Intents.Launcher.from(context).setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse(cameraLiveAudienceUrl));
        }
        else {
            builder = Intents.Launcher.from(context).setTarget(LiveAudienceActivity.class);
        }

        builder.getIntent()
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("BaseLiveFragment_KEY_LIVE_ROOM_INFO", new LiveRoomInfo.LiveRoomInfoBuilder()
                        .setLive(liveInfoProxy)
                        .setContentFallbackUrl(liveInfoProxy.pullUrl)
                        .setContentUrl(contentUrl)
                        .setContentType(Util.inferContentType(contentUrl))
                        .build()
                        .toString()
                );
        builder.start();
    }

    public static void openEpg(Context context) {
        openEpg(context, (LiveConst.LiveEpgMode) null);
    }

    public static void openEpg(Context context, LiveConst.LiveEpgMode mode) {
        openEpg(context, mode, 0);
    }

    /**
     * A null mode and a channelId of 0 each mean that the matching extra is left off the intent.
     */
    public static void openEpg(Context context, LiveConst.LiveEpgMode mode, long channelId) {
        Intents.Launcher builder = Intents.Launcher.from(context);
        if (mode != null) {
            builder.getIntent().putExtra("LiveIntentKey_epg_mode", mode);
        }
        if (channelId != 0) {
            builder.getIntent().putExtra("LiveIntentKey_private_channel", channelId);
        }
        builder.setTarget(LiveEpgActivity.class)
                .start();
    }

    public static LiveIntentBuilder liveIntentBuilder(Context context) {
        return new LiveIntentBuilder(context);
    }

    /**
     * The result is typed as LiveIntentBuilder, but launch dispatches to the replay override.
     */
    public static LiveIntentBuilder replayIntentBuilder(Context context) {
        return new ReplayIntentBuilder(context);
    }

    @Deprecated
    public static void openLiveById(final Context context, long liveId) {
        openLiveById(context, liveId, null);
    }

    @Deprecated
    public static void openLiveById(final Context context, long liveId, final String source) {
        FutureUtils.attach(fetchLiveInfo(liveId), new FutureCallback<Live.GetLiveInfoResponse>() {
            @Override
            public void onSuccess(Live.GetLiveInfoResponse result) {
                startLiveIntent(context, result, source);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "" + t);
                openEpg(context);
            }
        });
    }

    /**
     * Wraps the PromisedTask in a ListenableFuture. onDone's value is passed through as is, and
     * errors become a RuntimeException carrying the code.
     */
    public static ListenableFuture<Live.GetLiveInfoResponse> fetchLiveInfo(long liveId) {
        final SettableFuture<Live.GetLiveInfoResponse> future = SettableFuture.create();
        NetworkLive.getLiveInfo(liveId).then(new PromisedTask.ResultCallback<Live.GetLiveInfoResponse>() {
            @Override
            protected void onDone(Live.GetLiveInfoResponse result) {
                future.set(result);
            }

            @Override
            protected void onError(int nErrorCode) {
                super.onError(nErrorCode);
                future.setException(new RuntimeException("error code:" + nErrorCode));
            }
        });
        return future;
    }

    public static void openCoin(Context context, String source) {
        Intents.Launcher builder = Intents.Launcher.from(context);
        builder.getIntent().putExtra("source", source);
        builder.setTarget(LiveCoinActivity.class).start();
    }

    public static void openCoinBalance(Context context, String source) {
        Intents.Launcher builder = Intents.Launcher.from(context);
        builder.getIntent().putExtra("source", source);
        builder.setTarget(LiveCoinBalanceActivity.class).start();
    }

    public static void openCoinHistory(Context context) {
        Intents.Launcher.from(context).setTarget(LiveCoinHistoryActivity.class).start();
    }

    public static void openCouponExchange(Context context, long couponGroupId, String groupName, String source) {
        Intents.Launcher builder = Intents.Launcher.from(context);
        builder.getIntent().putExtra("COUPON_GROUP_ID", couponGroupId);
        builder.getIntent().putExtra("COUPON_GROUP_INFO", groupName);
        builder.getIntent().putExtra("source", source);
        builder.setTarget(LiveCouponExchangeActivity.class).start();
    }

    public static void openCouponWallet(Context context, Bundle src) {
        // Every entry in the caller's bundle is copied onto the intent as an extra.
        Intents.Launcher.from(context).setTarget(LiveMyCouponWalletActivity.class).putExtras(src).start();
    }

    public static void openTest(Context context) {
        Intents.Launcher.from(context).setTarget(LiveTestActivity.class).start();
    }

    public static void openDefaultLive(final Context context) {
        // Opens a fixed live id. An Ended live goes to the replay builder; any other status goes
        // to the live builder, which applies its own status checks.
        FutureUtils.attach(fetchLiveInfo(297015L), new FutureCallback<Live.GetLiveInfoResponse>() {
            @Override
            public void onSuccess(Live.GetLiveInfoResponse result) {
                if (NetworkLive.Status.fromValue(result.status) == NetworkLive.Status.Ended) {
                    replayIntentBuilder(context).setLiveInfo(result).launch();
                } else {
                    liveIntentBuilder(context).setLiveInfo(result).launch();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "" + t);
                openEpg(context);
            }
        });
    }

    public static void showLimitedConvertDialog(Activity activity) {
        new LimitedConvertDialog.Builder(activity).buildAndShow();
    }

    public static ArrayList<HttpLogEntry> getNetworkManagerList () {
        return NetworkManager.getHttpLogs();
    }

    /**
     * run blocks on each page request with get(), and its result is always null; the task only
     * triggers navigation.
     */
    public static PromisedTask<?, ?, Live.GetLiveInfoResponse> openMostViewedLive(final List<String> module, final Activity activity) {
        return new PromisedTask<Void, Void, Live.GetLiveInfoResponse>() {
            @Override
            protected Live.GetLiveInfoResponse run(Void aVoid) {

                final List<Live.GetLiveInfoResponse> liveList = new ArrayList<>();
                try {
                    Live.ListLiveResponse response = null;
                    do {
                        // keep fetching while a full page of 20 comes back
                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                        utcFormat.setTimeZone(utcTimeZone);
                        String refTime = utcFormat.format(new Date());
                        // The offset is the count gathered so far, the page size is 20, and only
                        // Started lives are requested. Pages of 20, 20 and 7 are fetched at
                        // offsets 0, 20 and 40, and paging stops after the short page.
                        response = NetworkLive
                                .listLive(module, "", refTime, liveList.size(), 20L, false, Arrays.asList(NetworkLive.Status.Started), 0L)
                                .get();
                        if (response.results != null) {
                            liveList.addAll(response.results);
                        }
                    } while ((response.results != null) && response.results.size() >= 20);

                } catch (Throwable throwable) {
                    // Any failure ends paging, keeps the lives already gathered and shows only a
                    // debug toast.
                    Toasts.showDebug("getRecentStartedLiveFromNow get exception: " + throwable);
                }

                if(liveList.isEmpty()) {
                    openEpg(activity);
                    return null;
                }

                Long maxViewerLiveId = null;
                Long maxViewers = 0L;
                for(Live.GetLiveInfoResponse liveInfo : liveList) {
                    // Lives with null currentViewers are skipped. maxViewers starts at 0 and the
                    // test is >=, so ties go to the later entry. Viewer counts [5, null, 5, 3]
                    // select the third live.
                    if(liveInfo.currentViewers != null && liveInfo.currentViewers >= maxViewers) {
                        maxViewerLiveId = liveInfo.liveId;
                        maxViewers = liveInfo.currentViewers;
                    }
                }
                if(maxViewerLiveId != null) {
                    // Reopens through the deprecated id path, which refetches the info and passes
                    // no source.
                    openLiveById(activity, maxViewerLiveId);
                }
                return null;
            }

        }.execute(null);
    }

    public static void setClflurryParams(String src, String iniId){
        // These are static fields on Event2, so the values are shared process-wide until set
        // again.
        Event2.initialSource = src;
        Event2.initialId = iniId;
    }
}
