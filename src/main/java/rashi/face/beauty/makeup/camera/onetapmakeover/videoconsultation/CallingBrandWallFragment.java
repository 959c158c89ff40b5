/*
 * Shows a single brand's one-on-one call page. On each resume it loads three things in parallel:
 * server configuration, server time and the brand list. It picks one brand and shows either a call
 * button with coin pricing or a remind-me state when outside service hours. An intro cover and a
 * LivePlayer sit at the top. The player is created in onActivityCreated after onCreateView has
 * bound the views, and it is released on pause or stop, when the page becomes invisible, and when
 * the view is destroyed. A call tap runs network, version, age, permission and balance checks,
 * then requests a call id and enters the meeting; signed-out users either log in or pass an age
 * check and call as guests. Fields such as brandResult, userInfo, userCredit, freeCall,
 * serverTimeOffset, minAge and minAppVersion are written by the load and refresh callbacks and
 * read later by the click handlers.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkMisc;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.FacebookEventLogger;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;

import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.Toasts;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Date;

import daltarex.DaltaRexPrefs;
import daltarex.LivePlayers;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneCallingEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneConsultationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.OneOnOneRemindService;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraFeatures;

import w.RoundedColorLayout;
import ui.dialogs.AlertDialog;

/**
 * The fields below are filled in three stages: views in onCreateView, the player in
 * onActivityCreated, and brand, pricing and credit data in the load callbacks. Click handlers read
 * whatever the latest callback stored.
 */
public class CallingBrandWallFragment extends BaseConsultationFragment {

    private static final String TAG = "CallingBrandWallFragment";

    // view
    private SwipeRefreshLayout refreshLayout;
    private RoundedColorLayout callButton;
    private TextView promptText;
    private TextView balanceText;
    private TextView freePromptText;
    private View coinPerMinArea;
    private TextView coinPerMinText;
    /**
     * Once this page is visible, loadBrandInfo returns at once, so refreshes and resumes no longer
     * reload the brand.
     */
    private View underagePage;

    // non view
    private int minAge;
    private UserInfo userInfo;
    /**
     * Sum of the account's credit and time-limited coins, or 0 when no account info is present;
     * compared against the brand fee in the call flow.
     */
    private long userCredit;
    /**
     * True until the first initCredits call clears it, so freeCall is fixed by the first loaded
     * brand, and later credit updates come only from onRefresh.
     */
    private boolean creditsInitialized = true;
    /**
     * When true, the balance checks before a call are skipped and onRefresh does not query the
     * account.
     */
    private boolean freeCall;
    /**
     * Minimum app version taken from the server configuration; a lower running version gets an
     * update prompt instead of a call.
     */
    private String minAppVersion;
    /**
     * Volatile because it is set on the main thread and read from the swipe callback; it marks a
     * brand load still in flight.
     */
    private volatile boolean refreshing;
    /**
     * Server clock minus device clock in milliseconds; for example a server time of 1,000,500
     * against a device time of 1,000,000 gives 500, which is added to the device time when
     * checking service hours.
     */
    private long serverTimeOffset;

    private View noBrandPage;

    /**
     * Stays null until the first successful load; the call and remind flows read its id and fee.
     */
    private DoNetworkBrand.BrandResult brandResult;

    private ImageView introPreview;

    private View playButton;

    private AspectRatioFrameLayout videoFrame;

    private LivePlayer livePlayer;

    private View statusView;

    private View remindMeButton;
    private TextView noBAPromptText;
    private View checkIcon;
    private TextView remindMeText;

    /**
     * Current intro mute state, starting muted; updateMuteIcon is the only writer and keeps the
     * icon in step with it.
     */
    private  volatile boolean muted = true;

    /**
     * Lets showBrandContent start the muted intro video only for the first loaded brand, not on
     * every refresh.
     */
    private boolean firstLoad = true;
    private ImageView muteButton;

    /**
     * Holds the server-title subscriptions so onDestroy can cancel any still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set from getUserVisibleHint on each resume and forced true by onRelease.
     */
    private volatile boolean hasBeenSeen;

    /**
     * Keeps the cover image and play button in step with the player: shown when playback ends,
     * hidden once the first frame renders.
     */
    private final LivePlayer.Listener playerListener = new LivePlayer.ListenerAdapter() {

        @Override
        public void onStateChanged(final int state) {
            // Releasing at the end makes isPrepared false, so the next tap on the cover goes
            // through loadIntroVideo again rather than replaying.
            if (state == Player.STATE_ENDED) {
                introPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                livePlayer.release();
            }
        }

        @Override
        public void onVideoRendered() {
            playButton.setVisibility(View.GONE);
            introPreview.setVisibility(View.GONE);
        }
    };

    /**
     * If the player is prepared, a tap reloads only when the reported duration is 0 (nothing
     * loaded yet), and then only with a network, otherwise an error dialog appears. A tap while a
     * video is loaded and prepared does nothing. An unprepared player always reloads with the
     * current mute state.
     */
    final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (null == getActivity()) {
                return;
            }

            if (livePlayer.isPrepared()) {
                if (livePlayer.createDebugHelper().getDuration() == 0) {
                    if (YMKNetworkAPI.isNetworkAvailable()) {
                        loadIntroVideo(muted);
                    } else {
                        VideoConsultationUtility.showErrorDialog(getActivity());
                    }
                }
            } else {
                loadIntroVideo(muted);
            }
        }
    };

    /**
     * Toggles sound only while the intro is actually playing. updateMuteIcon flips the field
     * first, so setMuted receives the new value.
     */
    final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (livePlayer == null) {
                return;
            }

            if (livePlayer.isPrepared() && livePlayer.createDebugHelper().isPlaying()) {
                updateMuteIcon(!muted);
                livePlayer.setMuted(muted);
            }

        }
    };

    @Override
    public void onPause() {
        Log.d(TAG, this.getClass().getName() + " Lifecycle: onPause");
        super.onPause();

        // From API 24 an activity can be paused yet still visible in multi-window mode, so
        // playback is paused in onStop on newer versions and in onPause on older ones; each
        // version pauses exactly once per cycle.
        if (Util.SDK_INT <= 23) {
            pauseOnLifecycle();
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, this.getClass().getName() + " Lifecycle: onStop");
        super.onStop();

        if (Util.SDK_INT > 23) {
            pauseOnLifecycle();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, this.getClass().getName() + " Lifecycle: onResume");
        super.onResume();

        // Records whether the page was visible to the user when it resumed.
        hasBeenSeen = getUserVisibleHint();
        Log.d(TAG, "getUserVisibleHint in onResume: " + hasBeenSeen);

        // Re-read on every resume so a login or logout made elsewhere changes the member or guest
        // path and the pricing display.
        userInfo = AccountManager.getUserInfo();

        // Brand, service hours and pricing are fetched again on every resume, so the call button
        // reflects the current server state.
        loadBrandInfo();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, this.getClass().getName() + " Lifecycle: onDestroyView");
        super.onDestroyView();

        // Relies on livePlayer having been created in onActivityCreated; the view is going away,
        // so the shutter is shown over the video surface.
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending server-title requests added in showBrandContent so their callbacks
        // do not touch views after destruction.
        disposables.clear();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Swiping to another page stops the intro; becoming visible again does not restart it, the
        // play button does.
        if (!isVisibleToUser) {
            pausePlayback();
        }
    }

    /**
     * Pauses first, then shows the player shutter. livePlayer must already exist, which
     * onActivityCreated guarantees before the view can be destroyed.
     */
    protected void releasePlayer() {
        this.pausePlayback();
        this.livePlayer.showShutter();
    }

    /**
     * Acts only on a prepared player; releasing it and showing the cover and play button returns
     * the page to its idle state, ready for a new tap to reload.
     */
    protected void pausePlayback() {
        if (this.livePlayer != null && this.livePlayer.isPrepared()) {
            this.livePlayer.release();
            this.playButton.setVisibility(View.VISIBLE);
            this.introPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Single lifecycle hook used by both onPause and onStop, so the pause behaviour can be changed
     * in one place.
     */
    protected void pauseOnLifecycle() {
        this.pausePlayback();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The player needs videoFrame from onCreateView and an activity, which is why it is
        // created here rather than in onCreateView.
        livePlayer = LivePlayer.create(getActivity(), videoFrame, playerListener, false, LivePlayers.getPlayerLogger());
        livePlayer.setAutoRotate(true);
        livePlayer.attachControls(statusView, DaltaRexPrefs.isDeveloperShowPlayerStatusView());

        // The frame is sized as a square relative to the screen width; a 1080-pixel-wide screen
        // gives 756 pixels with on-screen navigation keys and 864 without.
        if (hasSoftwareNavigation(getActivity())) {
            videoFrame.getLayoutParams().height = (int) ((double)DisplayUtils.getScreenWidth() * 0.7);
            videoFrame.getLayoutParams().width = (int) ((double)DisplayUtils.getScreenWidth() * 0.7);
        } else {
            videoFrame.getLayoutParams().height = (int) ((double)DisplayUtils.getScreenWidth() * 0.8);
            videoFrame.getLayoutParams().width = (int) ((double)DisplayUtils.getScreenWidth() * 0.8);
        }
        this.videoFrame.requestLayout();
        // Fetches the server configuration only to show the intro cover. If the request fails or
        // the response is incomplete, the frame is still made visible so the layout is not left
        // empty.
        DoNetworkManager.getInstanceTask()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<DoNetworkManager>) m -> showIntroFromServer(m),
                        (Consumer<Throwable>) e -> showVideoFrameOnError(e));
        setupRefreshLayout();
    }

    /**
     * Throwing here routes an incomplete response to showVideoFrameOnError through the
     * subscriber's error path.
     */
    private void showIntroFromServer(DoNetworkManager m) throws Exception {
        if (m != null && m.response != null && m.response.misc != null) {
            loadIntroCover(m.response.misc.introCover, !StringUtils2.isEmpty(m.response.misc.introVideo));
        } else {
            throw new IllegalArgumentException("The response is null");
        }
    }

    /**
     * Shows the frame even without a cover so the play button area is still reachable.
     */
    private void showVideoFrameOnError(Throwable e) throws Exception {
        videoFrame.setVisibility(View.VISIBLE);
        Log.d(TAG, e.toString());
    }

    /**
     * The play and mute buttons become INVISIBLE rather than GONE when there is no intro video, so
     * the layout keeps its space. Glide is bound to this fragment, and the frame becomes visible
     * whether the image loads or fails.
     */
    private void loadIntroCover(String introCoverUrl, boolean hasIntroVideo) {
        playButton.setVisibility(hasIntroVideo ? View.VISIBLE :View.INVISIBLE);
        muteButton.setVisibility(hasIntroVideo ? View.VISIBLE :View.INVISIBLE);
        Glide
                .with(this)
                .load(introCoverUrl)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(final Drawable drawable, final Transition<? super Drawable> transition) {
                        introPreview.setImageDrawable(drawable);
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadFailed(final Drawable errorDrawable) {
                        videoFrame.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Only finds and wires views; the player and the network loads start later in
        // onActivityCreated and onResume, once an activity is attached.
        View view = inflater.inflate(R.layout.fragment_calling_wall, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        callButton = (RoundedColorLayout) view.findViewById(R.id.btnCall);
        promptText = (TextView) view.findViewById(R.id.prompt);
        coinPerMinText = (TextView) view.findViewById(R.id.coinPerMin);
        balanceText = (TextView) view.findViewById(R.id.balancePrompt);
        freePromptText = (TextView) view.findViewById(R.id.freePrompt);
        coinPerMinArea = view.findViewById(R.id.coinPerMinArea);
        noBrandPage = view.findViewById(R.id.no_brand_page);
        underagePage = view.findViewById(R.id.underage_page);

        videoFrame = (AspectRatioFrameLayout) view.findViewById(R.id.video_frame);
        playButton = view.findViewById(R.id.btnPlay);
        statusView = view.findViewById(R.id.status_view);
        introPreview = (ImageView) view.findViewById(R.id.introVideoPreview);
        remindMeButton = view.findViewById(R.id.btnRemindMe);
        noBAPromptText = (TextView) view.findViewById(R.id.noBAPrompt);
        remindMeText = (TextView) view.findViewById(R.id.textRemindMe);
        checkIcon = view.findViewById(R.id.iconCheck);
        muteButton = (ImageView) view.findViewById(R.id.btnMute);

        // The frame, the play button and the cover share one listener, so tapping anywhere on the
        // intro area behaves the same.
        videoFrame.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        introPreview.setOnClickListener(playClickListener);

        muteButton.setOnClickListener(muteClickListener);

        return view;
    }

    /**
     * Writes the field before the icon so the mute listener and playIntroVideo always read the
     * state that is shown.
     */
    private void updateMuteIcon(final boolean mute) {
        muted = mute;
        muteButton.setImageResource(mute ? R.drawable.btn_1on1_intro_video_sound_off :
                R.drawable.btn_1on1_intro_video_sound_on);
    }

    /**
     * The swipe gesture starts loadBrandInfo through refreshListener; the null check covers a
     * missing layout.
     */
    private void setupRefreshLayout() {
        if (null != refreshLayout) {
            refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style,
                    R.color.bc_color_main_style, R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    /**
     * Held in a field so the same listener instance is registered each time setupRefreshLayout
     * runs.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::onSwipeRefresh;

    /**
     * A swipe during a load in flight does not start a second request; it only stops the spinner,
     * and the running load still finishes normally.
     */
    private void onSwipeRefresh() {
        if (!isRefreshing()) {
            loadBrandInfo();
        } else {
            setRefreshing(false);
        }
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Setting true only records the flag, because the swipe gesture already shows the spinner;
     * setting false also hides it.
     */
    protected void setRefreshing(final boolean refreshing) {
        this.refreshing = refreshing;
        if (!this.refreshing) {
            if (null != refreshLayout) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Runs after a login started from the call button; cancelling or failing the login leaves the
     * page unchanged.
     */
    private final AccountManager.AccountCallback loginListener = new AccountManager.AccountCallback() {

        @Override
        public void onCancel() {

        }

        @Override
        public void onFail() {

        }

        @Override
        public void onSuccess(final String reason) {
            // A login that succeeds but leaves no user id sends the user back to the launcher.
            final Long userId = AccountManager.getUserId();
            if (userId == null) {
                navigateToLauncher();
                return;
            }
            // Checks whether the new account is a beauty advisor account before allowing a
            // customer call.
            DoNetworkBA.queryIsBA(userId)
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object o) {
                            handleResult((DoNetworkBA.Result<DoNetworkBA.IsBAResult>) o);
                        }

                        protected void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                            // Any non-null result leaves the page for the launcher; a null result
                            // reloads the brand so pricing reflects the new account.
                            if (result != null && result.getResult() != null) {
                                navigateToLauncher();
                            } else {
                                loadBrandInfo();
                            }
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError e) {
                            DoNetworkManager.getLogger().logError(TAG, "[onError]isBA:" + e);
                            if (getActivity() != null) {
                                // The dialog's button also leads to the launcher, so a failed
                                // check never returns to this page.
                                VideoConsultationUtility.showErrorDialog(getActivity(), this::onErrorDialogClick);
                            }
                        }

                        private void onErrorDialogClick(final DialogInterface di, final int ignore) {
                            navigateToLauncher();
                        }
                    });
        }
    };

    /**
     * Starts the launcher and finishes the host activity; does nothing if the fragment is already
     * detached.
     */
    private void navigateToLauncher() {
        if (getActivity() == null) {
            return;
        }
        startActivity(new Intent(getActivity(), LauncherActivity.class));
        getActivity().finish();
    }

    /**
     * The activity is captured up front and finished after entering the meeting. A null userInfo
     * means a guest call, which needs a guest id and access token from the server.
     */
    private void startCall(final UserInfo userInfo) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        DoNetworkCall
                .getCallId().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<DoNetworkCall.GetCallIdResponse>) getCallIdResponse -> {
                    YMKOneToOneCallingEvent.previousPage = YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name;
                    // Guest mode needs all four: no account, a response, a guest id other than -1,
                    // and a non-empty access token.
                    final boolean isGuest = userInfo == null
                            && getCallIdResponse != null
                            && getCallIdResponse.getGuestId() != -1
                            && !StringUtils2.isEmpty(getCallIdResponse.getAccessToken());
                    if (isGuest || userInfo != null) {
                        // A call id is required in both modes; without one the call stops with
                        // only a debug toast.
                        if (StringUtils2.isEmpty(getCallIdResponse.getCallId())) {
                            Toasts.showDebug("Something wrong. !isGuest && userInfo == null");
                            return;
                        }
                        // Guest calls use the server's guest id, token and a localized guest name,
                        // while member calls use the account's id, token and display name. The
                        // consult id comes from brandResult, which is set before the call button
                        // is wired.
                        MeetingInfo meetingInfo = new MeetingInfo.Builder()
                                .setCallId(getCallIdResponse.getCallId())
                                .setGuest(isGuest)
                                .setIsBusinessAccount(false)
                                .setAccountId(isGuest ? getCallIdResponse.getGuestId() : userInfo.id)
                                .setAccountToken(isGuest ? getCallIdResponse.getAccessToken() : AccountManager.getAccountToken())
                                .setDisplayName(isGuest ? PfCommon.getContext().getString(R.string.guest_caller) : userInfo.displayName)
                                .setConsultId(String.valueOf(brandResult.getId()))
                                .setCallType(0)
                                .setFreeMode(freeCall)
                                .build();
                        // The host activity is finished after handing off to the meeting, so going
                        // back from the call does not return here.
                        VideoConsultationUtility.enterMeeting(getActivity(), meetingInfo, false);
                        activity.finish();
                    } else {
                        Toasts.showDebug("Something wrong. !isGuest && userInfo == null");
                    }
                }, LogErrorConsumer.INSTANCE);
    }

    /**
     * Disabling the refresh layout and showing this page make loadBrandInfo a no-op from now on.
     */
    private void showUnderagePage() {
        refreshLayout.setEnabled(false);
        underagePage.setVisibility(View.VISIBLE);
        noBrandPage.setVisibility(View.GONE);
        View openCameraBtn = underagePage.findViewById(R.id.launcherMakeupCamBtn);
        if (openCameraBtn != null) {
            openCameraBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (!HangupFilters.isActivityAlive(getActivity())) {
                        return;
                    }
                    // The request is built only when tapped and requires a live activity, which
                    // the check above ensures.
                    final PermissionRequest request = buildPermissionRequest(getActivity());
                    request.requestObservable()
                            .subscribe(new PermissionRequest.DeniedRetryCallback(request, 1) {

                                @Override
                                public void onGranted() {
                                    ActivityHelper.startCameraActivity(getActivity());
                                    ActivityHelper.onCameraLaunched(getActivity());
                                }

                            }, LogErrorConsumer.INSTANCE);
                }

                private PermissionRequest buildPermissionRequest(final Activity activity) {
                    Preconditions2.checkNotNull(activity);
                    return PermissionHelper
                            .buildPermissionDialog(activity, R.string.permission_camera_fail)
                            .setPermissions(CameraCtrl.getPermissions())
                            .setExtraPermissions(CameraCtrl.getExtraPermissions())
                            .build();
                }
            });
        }
        TextView hotTrendsBtn = (TextView) underagePage.findViewById(R.id.btn_browse_hot_trend);
        if (hotTrendsBtn != null) {
            // The label gets a non-breaking space and a greater-than sign appended as HTML
            // entities, rendered through Html.fromHtml.
            hotTrendsBtn.setText(Html.fromHtml(DisplayUtils.getString(R.string.underage_browse_hot_trend_btn) + "&nbsp&gt"));
            hotTrendsBtn.setOnClickListener(view -> openHotTrends(view));
        }
    }

    /**
     * Opens the launcher on its search tab and closes this activity, provided the activity is
     * still alive.
     */
    private void openHotTrends(final View view) {
        if (!HangupFilters.isActivityAlive(getActivity())) {
            return;
        }
        Intent intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
        intent.putExtra("TabPage", MainActivity.TabPage.SEARCH);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The early exits below always clear the refreshing flag, so a swipe is never left spinning.
     */
    private void loadBrandInfo() {
        // An underage user must not reload the call page, so the underage state persists across
        // resumes.
        if (underagePage.getVisibility() == View.VISIBLE) {
            return;
        }
        // Marked before the checks so a swipe arriving during this call sees a load in progress.
        setRefreshing(true);
        if (null == getActivity()) {
            setRefreshing(false);
            return;
        }
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNetworkNotAvailable(getActivity());
            return;
        }
        // The three requests run together and selectBrand combines their results. Any failure in a
        // request or in selectBrand ends in onBrandLoadError; success returns to the main thread
        // in onBrandLoaded.
        Single.zip(
                DoNetworkManager.getInstanceTask().toSingle(),
                DoNetworkMisc.fetchServerTime().toSingle(),
                DoNetworkBrand.listBrands(AccountManager.getLocale(), 0L, 1).toSingle(),
                this::selectBrand)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<DoNetworkBrand.BrandResult>) result -> onBrandLoaded(result),
                        (Consumer<Throwable>) e -> onBrandLoadError(e));
    }

    /**
     * Runs before observeOn switches to the main thread. It throws IllegalStateException when
     * calling is not supported, which handleInitError turns into the not-supported dialog, and
     * IllegalArgumentException when the brand list is missing.
     */
    private DoNetworkBrand.BrandResult selectBrand(DoNetworkManager manager, DoNetworkMisc.ServerTime serverTime, DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        // Stored even when the checks below throw, so later service-hour checks still correct for
        // the device clock.
        serverTimeOffset = serverTime.getTimestamp2() - System.currentTimeMillis();
        if (isCallSupported(manager)) {
            minAppVersion = manager.response.misc.appVer.minimum;
            minAge = manager.response.misc.minAge;
            // A default brand must be present even when the list has entries. The first listed
            // brand is preferred, and the default is used only when the list is empty.
            if (listBrandResult != null && listBrandResult.getDefBrand() != null) {
                if (!CollectionUtils.isEmpty(listBrandResult.getBrands())) {
                    return (DoNetworkBrand.BrandResult) listBrandResult.getBrands().get(0);
                } else {
                    return listBrandResult.getDefBrand();
                }
            } else {
                throw new IllegalArgumentException("ListBrandResult is null");
            }
        } else {
            throw new IllegalStateException("1 on 1 not supported");
        }
    }

    /**
     * Clears the spinner and stores the brand before the activity check, so the state is current
     * even if the fragment was detached meanwhile.
     */
    private void onBrandLoaded(DoNetworkBrand.BrandResult brandResult) throws Exception {
        setRefreshing(false);
        this.brandResult = brandResult;
        if (getActivity() == null) {
            return;
        }
        if (this.brandResult == null) {
            showBrandContent(false);
            VideoConsultationUtility.showErrorDialog(getActivity());
            return;
        }

        // A fee of 0 makes the call free, but initCredits applies this only on the first load.
        initCredits(brandResult.getFee() == 0);
        onRefresh();

        // The brand's active count decides whether the call button is enabled; 0 or less shows it
        // disabled.
        showBrandContent(this.brandResult.getActive() > 0);
    }

    private void onBrandLoadError(Throwable e) throws Exception {
        setRefreshing(false);
        handleInitError(e);
    }

    /**
     * Calling is supported only when the configuration carries a non-empty minimum app version,
     * consultation is enabled, and the device supports the fast camera. A missing level of the
     * response counts as unsupported.
     */
    private static boolean isCallSupported(final DoNetworkManager result) {
        return null != result && null != result.response && null != result.response.misc && null != result.response.misc.appVer &&
                !TextUtils.isEmpty(result.response.misc.appVer.minimum) && result.response.enableConsult &&
                CameraFeatures.supportsFastCamera();
    }

    /**
     * Shown only when HangupFilters lets the activity pass; its OK button leaves the page for
     * home.
     */
    private static void showNotSupportedDialog(final Activity activity) {
        if (HangupFilters.forActivity(activity).pass()) {
            new AlertDialog.StyledBuilder(activity)
                    .useNoTitleStyle()
                    .setMessageRes(R.string.not_support_video_consultation)
                    .setPositiveButton(R.string.dialog_Ok, (di, i) -> onNotSupportedDismiss(activity, di, i))
                    .show();
        }
    }

    /**
     * Dismisses, navigates home, then finishes the activity so the unsupported page cannot be
     * returned to.
     */
    private static void onNotSupportedDismiss(final Activity activity, final DialogInterface di, final int i) {
        di.dismiss();
        ActivityHelper.navigateHome(activity);
        activity.finish();
    }

    /**
     * Every error is logged and the content is drawn as inactive. An IllegalStateException, thrown
     * by selectBrand for unsupported devices, also opens the not-supported dialog before the
     * generic error dialog.
     */
    private void handleInitError(Throwable e) {
        if (getActivity() == null) {
            return;
        }
        if (e instanceof IllegalStateException) {
            showNotSupportedDialog(getActivity());
        }
        DoNetworkManager.getLogger().logError(TAG, "[onError] initUI listBrands: " + e);
        showBrandContent(false);
        // Posted to the UI thread so the error dialog is shown after the content has been redrawn.
        Globals.runOnUiThread(() -> showConsultError());
    }

    private void showConsultError() {
        VideoConsultationUtility.showErrorDialog(getActivity());
    }

    /**
     * For example, credit 30 plus timeLimitCoin 20 gives userCredit 50. A missing account or a
     * missing credit object gives 0.
     */
    private void initCredits(boolean free) {
        if (creditsInitialized) {
            creditsInitialized = false;
            userCredit = (userInfo != null && userInfo.credit != null) ? Defaults.orZero(userInfo.credit.credit) + Defaults.orZero(userInfo.credit.timeLimitCoin) : 0;
            freeCall = free;
        }
    }

    /**
     * Skipped when signed out or in free mode. On success it replaces userInfo, updates the cached
     * account and recomputes userCredit, but it does not redraw the call button.
     */
    @Override
    public void onRefresh() {
        final Long userId = AccountManager.getUserId();
        if (null == userId || freeCall) {
            return;
        }
        final String token = AccountManager.getAccountToken();
        NetworkUser.queryUserInfo(userId, userId, token).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object o) {
                onUserInfo((UserInfo) o);
            }

            protected void onUserInfo(final UserInfo userInfo) {
                if (null != userInfo) {
                    CallingBrandWallFragment.this.userInfo = userInfo;
                    AccountManager.updateAccountInfo(token, userInfo, false);
                    // Same formula as initCredits, so a fresh query and the first load give the
                    // same credit for the same account data.
                    userCredit = userInfo.credit != null ? Defaults.orZero(userInfo.credit.credit) + Defaults.orZero(userInfo.credit.timeLimitCoin) : 0;
                }
            }
        });
    }

    /**
     * Marks the page as seen; onResume later overwrites the flag with the visibility hint.
     */
    @Override
    public void onRelease() {
        Log.d(TAG, "Set hasBeenSeen true");
        hasBeenSeen = true;
    }

    /**
     * Makes the page visible, starts the intro once, then chooses between the call button and the
     * remind state by service hours on the server clock. It also fetches the page title from the
     * server in the current locale, falling back to a built-in prompt.
     */
    private void showBrandContent(boolean active) {
        if (null == getActivity()) {
            return;
        }

        // Made visible on both the success and the error path, so the page is never left blank.
        noBrandPage.setVisibility(View.VISIBLE);

        if (firstLoad) {
            firstLoad = false;
            loadIntroVideo(true); // play the intro muted on first load
        }

        // without brand info there are no service hours to check
        if (brandResult == null || VideoConsultationUtility.isInServiceHours(
                brandResult.getServiceHours(),
                System.currentTimeMillis() + serverTimeOffset)) {
            updateCallButton(active);
        } else {
            showRemindState();
        }

        // show call title from server
        disposables.add(DoNetworkMisc.fetchServerTexts(
                Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE),
                Locales.getDefaultLocaleTag())
                .toSingle()
                .map(CallingBrandWallFragment::extractTitle)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<String>) title -> showCallTitle(title),
                        (Consumer<Throwable>) e -> onTitleLoadError(e)));

    }

    /**
     * Uses only the first server text. A missing, empty or blank value throws, so the error
     * consumer shows the built-in prompt.
     */
    private static String extractTitle(DoNetworkMisc.ServerTexts m) throws Exception {
        if (m != null && !CollectionUtils.isEmpty(m.getResults()) &&
                !TextUtils.isEmpty(((DoNetworkMisc.ServerText) m.getResults().get(0)).getStringValue())) {
            return ((DoNetworkMisc.ServerText) m.getResults().get(0)).getStringValue();
        } else {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }
    }

    private void showCallTitle(String theCallPageTitleFromServer) throws Exception {
        Log.d(TAG, "theCallPageTitleFromServer: "+ theCallPageTitleFromServer);
        promptText.setText(theCallPageTitleFromServer);
    }

    /**
     * The fallback prompt is rendered as HTML so its bold markup is kept.
     */
    private void onTitleLoadError(Throwable e) throws Exception {
        Log.e(TAG, "Something wrong when getServerText", e);
        promptText.setText(Html.fromHtml(DisplayUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    /**
     * Appends the brand's service-hour text on a new line when a brand is loaded and reports one;
     * otherwise only the base prompt is shown.
     */
    private CharSequence buildNoBaPrompt() {
        String serviceHour = null;
        if (brandResult != null) {
            serviceHour = brandResult.getServiceHour();
        }
        final String introduction = getString(R.string.no_ba_prompt) + (serviceHour != null ? "\n" + serviceHour : "");
        return introduction;
    }

    /**
     * Falls back to 0 before a brand has loaded, and canCallFree treats 0 as a free call.
     */
    private int getCoinPerMin() {
        return brandResult != null ? brandResult.getFee() : 0;
    }

    /**
     * A signed-out user also counts as free here, so the free prompt is shown instead of a minutes
     * estimate.
     */
    private boolean canCallFree() {
        return freeCall || getCoinPerMin() == 0 || userInfo == null;
    }

    /**
     * The fee text is always refreshed. An active brand gets a clickable button with either a free
     * prompt or a minutes estimate; an inactive brand gets a disabled grey button and a
     * no-advisors message.
     */
    private void updateCallButton(boolean active) {
        coinPerMinText.setText(String.format(getString(R.string.coin_per_min),
                String.valueOf(getCoinPerMin())));
        noBAPromptText.setVisibility(View.GONE);
        remindMeButton.setVisibility(View.GONE);
        callButton.setVisibility(View.VISIBLE);
        if (active) {
            callButton.setEnabled(true);
            callButton.setColor(getResources().getColor(R.color.receive_call_btn_background));
            // A new listener is set on every redraw and captures the fee at that moment, so the
            // balance checks use the price that was shown.
            callButton.setOnClickListener(new CallNowClickListener(getCoinPerMin()));
            if (canCallFree()) {
                coinPerMinArea.setVisibility(View.GONE);
                balanceText.setVisibility(View.GONE);
                freePromptText.setVisibility(View.VISIBLE);
            } else {
                // Integer division; for example 50 coins at 15 per minute shows 3 minutes. The
                // divisor is non-zero because canCallFree returned false, which rules out a fee of
                // 0.
                final String minutesPrompt =
                        String.format(getString(R.string.your_call_minutes_available_without_balance),
                                String.valueOf(userCredit / getCoinPerMin()));
                balanceText.setText(minutesPrompt);
                coinPerMinArea.setVisibility(View.VISIBLE);
                balanceText.setVisibility(View.VISIBLE);
                freePromptText.setVisibility(View.GONE);
            }
        } else {
            callButton.setEnabled(false);
            callButton.setColor(getResources().getColor(R.color.call_btn_disable_background));
            coinPerMinArea.setVisibility(View.GONE);
            freePromptText.setVisibility(View.GONE);
            balanceText.setText(R.string.no_beauty_advisors_are_available_now);
            balanceText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the call controls with the service-hours prompt and a reminder toggle whose look
     * shows whether any reminder is registered.
     */
    private void showRemindState() {
        noBAPromptText.setVisibility(View.VISIBLE);
        remindMeButton.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.GONE);
        balanceText.setVisibility(View.GONE);
        freePromptText.setVisibility(View.GONE);
        coinPerMinArea.setVisibility(View.GONE);

        noBAPromptText.setText(buildNoBaPrompt());
        // A registered reminder dims the button to half opacity and shows the check icon, matching
        // applyReminderState after a toggle.
        remindMeButton.setAlpha(OneOnOneRemindService.hasRegistrations() ? 0.5f : 1.0f);
        remindMeText.setText(OneOnOneRemindService.hasRegistrations()
                ? R.string.you_have_set_up_a_reminder
                : R.string.remind_me_when_service_hours_begin);
        checkIcon.setVisibility(OneOnOneRemindService.hasRegistrations() ? View.VISIBLE : View.GONE);
        // A fresh listener each time starts with inProgress cleared, so a redraw also resets any
        // pending-toggle lock.
        remindMeButton.setOnClickListener(new RemindMeClickListener());
    }

    /**
     * The register variant has a title, the unregister one does not. Not cancelable, so the OK
     * button, where RemindMeClickListener clears its lock, is the only way out.
     */
    public void showReminderDialog(final boolean isRegisterDialog, final DialogInterface.OnClickListener dialogClickListener) {
        if (getActivity() != null) {

            AlertDialog.StyledBuilder alert = new AlertDialog.StyledBuilder(getActivity());
            if (isRegisterDialog) {
                alert.setTitleRes(R.string.reminded_register_title);
            } else {
                alert.useNoTitleStyle();
            }

            alert.setMessageRes(isRegisterDialog ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
                    .setPositiveButton(R.string.dialog_Ok, dialogClickListener)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Holds the fee shown when the button was drawn and runs the full call gate: network, app
     * version, then either the member checks or the login or guest path.
     */
    private class CallNowClickListener implements View.OnClickListener {

        private final int coinPerMin;

        CallNowClickListener(final int coinPerMin) {
            this.coinPerMin = coinPerMin;
        }

        @Override
        public void onClick(final View view) {
            // Analytics are sent before any check, so every tap is counted even when the call is
            // blocked.
            FacebookEventLogger.getInstance().logEvent("BA1on1_call_now_click");
            FacebookEventLogger.getInstance().logCompleteRegistration("BA11");
            new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.CALL_NOW).send();

            if (null == getActivity()) {
                return;
            }

            // The checks run in order (network, then minimum version, then account), and the first
            // one that fails ends the tap with its own prompt.
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                VideoConsultationUtility.showNetworkNotAvailable(getActivity());
            } else if (VideoConsultationUtility.isVersionBelow(minAppVersion)) {
                VideoConsultationUtility.showUpdateRequired(getActivity(), null);
            } else if (userInfo != null) {
                // The age comes from the account at today's date; for example a minAge of 18
                // blocks an account aged 17.
                if (AccountManager.getUserAge(new Date()) < minAge) {
                    VideoConsultationUtility.showMessage(getActivity(),
                            String.format(getString(R.string.min_age_prompt), minAge),
                            null);
                } else {
                    final PermissionRequest request = VideoConsultationUtility.buildCallPermission(getActivity()).build();
                    request.requestObservable().subscribe(new PermissionRequest.ResultCallback(request) {
                                @Override
                                public void onGranted() {
                                    // For example, at 10 coins per minute a credit of 5 shows the
                                    // not-enough dialog, 40 (4 minutes, under 5) asks to confirm a
                                    // low balance, and 60 starts the call. Free mode or a fee of 0
                                    // skips all of this.
                                    if (coinPerMin != 0 && !freeCall) {
                                        if (userCredit < coinPerMin) {
                                            VideoConsultationUtility.showBalanceNotEnough(getActivity(), null, null);
                                        } else {
                                            if (userCredit / coinPerMin < 5) {
                                                VideoConsultationUtility.showLowBalance(getActivity(), null, this::onLowBalanceConfirmed,
                                                        userCredit, coinPerMin);
                                            } else {
                                                startCall(userInfo);
                                            }
                                        }
                                    } else {
                                        startCall(userInfo);
                                    }
                                }

                                private void onLowBalanceConfirmed(final DialogInterface dialog, final int i) {
                                    startCall(userInfo);
                                }
                            }, LogErrorConsumer.INSTANCE);
                }
            } else {
                // When VideoConsultationUtility.isNewDay() is false the user is asked to log in,
                // with loginListener handling the result. Otherwise an age check leads either to a
                // guest call or to the underage page.
                if (!VideoConsultationUtility.isNewDay()) {
                    RegisterEvent.sources = "1to1_call_limit";
                    AccountManager.requestLogin(new AccountManager.LoginRequest.Builder(getActivity(), loginListener)
                        .setTitle(getString(R.string.user_main_register_title))
                        .setDescription(getString(R.string.user_main_register_desc))
                        .build());
                } else {
                    VideoConsultationUtility.showAgeCheckDialog(getActivity(), this::requestGuestCall, this::onUnderage);
                }
            }
        }

        /**
         * Guests need the same call permissions; once granted, startCall runs with no account so a
         * guest id is requested.
         */
        private void requestGuestCall() {
            final PermissionRequest request = VideoConsultationUtility.buildCallPermission(getActivity()).build();
            request.requestObservable().subscribe(new PermissionRequest.ResultCallback(request) {
                        @Override
                        public void onGranted() {
                            startCall((UserInfo) null);
                        }
                    }, LogErrorConsumer.INSTANCE);
        }

        /**
         * Switches the page to the underage state, which also stops further brand reloads.
         */
        private void onUnderage() {
            showUnderagePage();
        }
    }

    /**
     * Toggles the brand reminder: register when none exists, unregister otherwise. The two fields
     * lock out overlapping taps and remember the direction chosen, so the result can be checked
     * and shown.
     */
    public class RemindMeClickListener implements View.OnClickListener {
        private boolean inProgress;
        private boolean reminderSet;

        @Override
        public void onClick(final View view) {
            // The registration state is read when tapped. The toggle runs on the io scheduler, and
            // a result filtered out becomes false, which applyReminderState shows as an error.
            Single.just(OneOnOneRemindService.hasRegistrations())
                    .flatMap(this::toggleReminder)
                    .filter((Predicate<Boolean>) this::verifyReminderResult)
                    .toSingle(false) // emits false when the result was filtered out
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) result -> applyReminderState(result),
                                (Consumer<Throwable>) e -> onReminderError(e));

        }

        private SingleSource<Boolean> toggleReminder(final Boolean reminderExists) throws Exception {
            // A second tap while a toggle is pending emits nothing, so no second register or
            // unregister request is sent.
            if (inProgress) {
                //Skip the operation if it is in progress
                return Single.never();
            }
            // Cleared only when the success or error dialog is dismissed, so the lock lasts until
            // the user acknowledges the outcome.
            inProgress = true;
            // Stores the intended direction so the result can be checked against the service's
            // state afterwards.
            reminderSet = !reminderExists;
            if (reminderSet) {
                FacebookEventLogger.getInstance().logEvent("BA1on1_remind_me_click");
                FacebookEventLogger.getInstance().logCompleteRegistration("BA11");
                new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.REMIND_ME).send();
                return OneOnOneRemindService.registerBrand(String.valueOf(brandResult.getId()));
            } else {
                FacebookEventLogger.getInstance().logEvent("BA1on1_cancel_reminder_click");
                new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER).send();
                return OneOnOneRemindService.unregisterBrand(String.valueOf(brandResult.getId()));
            }
        }

        /**
         * Only a true result is checked. If the service's registration state then differs from the
         * intended direction it throws, reaching onReminderError; a false result is filtered out
         * and later shows the error dialog.
         */
        private boolean verifyReminderResult(final Boolean reminderSet) throws Exception {
            boolean reminderStatesReturned = false;
            if (reminderSet) {
                if (this.reminderSet != OneOnOneRemindService.hasRegistrations()) {
                    throw new IllegalStateException("The action result not meets the expectation.");
                } else {
                    reminderStatesReturned = this.reminderSet == OneOnOneRemindService.hasRegistrations();
                }
            }
            return reminderStatesReturned;
        }

        /**
         * On success the button's opacity, text and check icon are updated to the new direction
         * before the confirmation dialog opens; otherwise an error dialog is shown.
         */
        private void applyReminderState(final Boolean reminderStatesReturned) throws Exception {
            if (reminderStatesReturned) {
                remindMeButton.setAlpha(reminderSet ? 0.5f : 1.0f);
                remindMeText.setText(reminderSet ? R.string.you_have_set_up_a_reminder : R.string.remind_me_when_service_hours_begin);
                checkIcon.setVisibility(reminderSet ? View.VISIBLE : View.GONE);
                showReminderDialog(reminderSet, this::onReminderDialogDismiss);
            } else {
                VideoConsultationUtility.showErrorDialog(getActivity(), this::onErrorDialogDismiss);
            }
        }

        /**
         * Releases the tap lock once the confirmation dialog is closed.
         */
        private void onReminderDialogDismiss(final DialogInterface di, final int i) {
            inProgress = false;
        }

        /**
         * Every failure shows an error dialog whose dismissal releases the tap lock, so the button
         * never stays locked.
         */
        private void onReminderError(Throwable e) throws Exception {
            Log.d(TAG, "Click Remind Me button fail, throwable: "+ e);
            VideoConsultationUtility.showErrorDialog(getActivity(), this::onErrorDialogDismiss);
        }

        private void onErrorDialogDismiss(DialogInterface di, int i) {
            inProgress = false;
        }
    }

    /**
     * Fetches the server configuration on each call rather than caching URLs, and then plays with
     * the given mute state; failures are only logged.
     */
    private void loadIntroVideo(boolean mute) {
        DoNetworkManager.getInstanceTask()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<DoNetworkManager>) m -> applyIntroMedia(mute, m),
                        (Consumer<Throwable>) e -> logError(e));
    }

    /**
     * Loads the cover only if none is shown yet, then plays the video when a URL is present. An
     * incomplete response does nothing.
     */
    private void applyIntroMedia(boolean mute, DoNetworkManager m) throws Exception {
        if (m != null && m.response != null && m.response.misc != null) {
            String introVideoUrl = m.response.misc.introVideo;
            String introCoverUrl = m.response.misc.introCover;
            if (introPreview.getDrawable() == null && introCoverUrl != null) {
                loadIntroCover(introCoverUrl, introVideoUrl != null);
            }
            if (introVideoUrl != null) {
                // ExoPlayer's Util.inferContentType guesses the stream type from the last path
                // segment of the URL.
                final Uri uri = Uri.parse(introVideoUrl);
                playIntroVideo(uri, Util.inferContentType(uri.getLastPathSegment()), mute);
            }
        } else {
            return;
        }
    }

    private static void logError(Throwable e) throws Exception {
        Log.d(TAG, e.toString());
    }

    /**
     * Skips playback when HangupFilters does not let the activity pass; otherwise it plays and
     * applies the mute state to the player and the icon together.
     */
    private void playIntroVideo(final Uri uri, final int type, final boolean mute) {
        final FragmentActivity activity = getActivity();
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        livePlayer.play(activity, true, uri, type, LivePlayer.VideoControlMode.NORMAL);
        livePlayer.setMuted(mute);
        updateMuteIcon(mute);
    }

    /**
     * On-screen navigation is assumed when the device has neither a permanent menu key nor a
     * hardware back key.
     */
    private static boolean hasSoftwareNavigation(final Context context) {
        final boolean hasPermanentMenuKey = ViewConfiguration.get(context)
                .hasPermanentMenuKey();

        final boolean deviceHasKey = KeyCharacterMap
                .deviceHasKey(KeyEvent.KEYCODE_BACK);

        return !hasPermanentMenuKey && !deviceHasKey;
    }
}
