/*
 * Runs the audience screen for a live show: a draggable panel whose top holds an AudienceFragment
 * built by LiveFragmentFactory and whose bottom holds a fixed DraggableBottomFragment. The
 * interactive fragment is built only after permissions are granted and NetworkService is ready.
 * switchFragment and restoreEndedFragment later swap in ended or reloaded variants, and each swap
 * rewires the listeners, the panel and a fresh AudiencePlayerCallback that reacts to player
 * events. Post deep links opened from the show load in place into a one-page ViewPager, which puts
 * the live view into floating-window mode; leaving that mode minimizes the panel and logs view
 * time. Lifecycle callbacks and a screen on/off receiver feed the fragment and the view-time
 * fields shared by onResume, onPause, trackPostView and trackViewDuration.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.controller.adapter.PostListDataSource;
import com.torletro.beautycircle.controller.clflurry.BC_Product_ListEvent;
import com.torletro.beautycircle.controller.clflurry.LiveViewEvent;
import com.torletro.beautycircle.controller.clflurry.PostIdEvent;
import com.torletro.beautycircle.controller.clflurry.ShopcartEvent;
import com.torletro.beautycircle.controller.clflurry.ShowListEvent;
import com.torletro.beautycircle.controller.clflurry.VideoWallLog;
import com.torletro.beautycircle.controller.clflurry.DefaultEventLog;
import com.torletro.beautycircle.controller.clflurry.CoinsEvent;
import com.torletro.beautycircle.controller.fragment.DraggableBottomFragment;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LiveFloatingWindowHelper;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.beautycircle.utility.post.PostPageHelper;
import com.torletro.beautycircle.utility.post.PostPageHelper.PostPageView;
import com.torletro.beautycircle.utility.post.PostPageHost;
import com.torletro.beautycircle.utility.post.PostPageManager;
import com.torletro.beautycircle.utility.iab.ChinaIapStub;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.billing.BillingCallbacks;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.android.PackageUtils;
import com.pf.common.futures.FutureUtils;
import com.pf.common.glide.transformation.BlurTransformation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;
import com.pf.common.PfCommon;

import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.daltarex.pages.live.LiveRoomListener;
import ycl.daltarex.pages.live.LiveTopToolbarViewHolder;
import daltarex.pages.live.fragment.AudienceFragment;
import daltarex.pages.live.fragment.LiveEndedFragment;
import daltarex.pages.live.fragment.LiveFragmentFactory;
import daltarex.pages.live.fragment.LiveFragmentFactory.AudienceType;
import daltarex.pages.live.fragment.LiveFragmentFactory.Builder;
import daltarex.pages.live.fragment.LiveInteractiveFragment;

public class LiveAudienceActivity extends BaseLivePlayerActivity implements PostPageHost, LiveRoomListener {

    /**
     * Set from the LiveCameraMode extra in openMakeupCamera; while true, the next back press makes
     * the panel visible again and clears it.
     */
    protected boolean cameraMode;
    /**
     * Created once with the activity and handed to the panel as its bottom fragment on every
     * setupDraggablePanel call.
     */
    private final Fragment bottomFragment = new DraggableBottomFragment();
    protected DraggableLivePanel livePanel;
    /**
     * Kept so setupDraggablePanel can remove the previous listener before adding a new one;
     * otherwise each fragment swap would add one more layout listener to the panel.
     */
    private ViewTreeObserver.OnGlobalLayoutListener panelLayoutListener;
    protected boolean pendingCameraShow;
    /**
     * Set when login is required and the audience fragment is removed; onResume clears it and
     * rebuilds an interactive fragment once NetworkService is ready.
     */
    private boolean reloadOnResume;
    protected boolean isPanelMinimized;
    /**
     * Read in handleBackPressed: after leaving camera mode, back goes on to exit the floating
     * window only when this is true, and it is cleared afterwards.
     */
    protected boolean needsRestore;
    /**
     * Set by reloadFromIntent and consumed in onResume, so a new intent swaps in a fresh
     * interactive fragment only once the activity is resumed.
     */
    private boolean pendingIntentLoad;
    /**
     * Shows the default cover or the blurred host avatar behind the player; hidden at creation and
     * whenever a product page or the makeup camera opens.
     */
    protected ImageView backgroundView;
    /**
     * Container of the in-place post pager; enterFloatingWindow shows it and exitFloatingWindow
     * hides it.
     */
    private View livePostUnit;
    private ViewPager postViewPager;
    /**
     * Created by loadPost on the first post link and reused afterwards; trackPostView and
     * trackViewDuration do nothing while it is null.
     */
    private PostPageManager postAdapter;
    private String entryAction = "click";
    private PagerAdapter postPagerAdapter;
    /**
     * Read and written by the post page through the PostPageHost accessors; trackViewDuration adds
     * the open session to the total and then zeroes both values.
     */
    private Long accumulatedViewTime = 0L;
    private Long viewStartTime = 0L;
    /**
     * Source type of the last product click; it is the default list source in post intents and the
     * list type in post tracking, though an lSrc query parameter in the link takes precedence.
     */
    private String listSource;
    /** When the screen (or the post under the live show) was last shown; the base of the view durations. */
    private long startTimeMillis;
    private Uri hostAvatarUri;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this);
    protected AudiencePlayerCallback playerCallback;
    /**
     * Current top fragment of the panel. requestStoragePermission creates it, and switchFragment
     * and restoreEndedFragment replace it.
     */
    protected AudienceFragment audienceFragment;

    /**
     * Given to the panel: a confirmed single tap runs the same path as the back button. onDown
     * returns true so the detector keeps getting the rest of the gesture and can confirm the tap.
     */
    private final GestureDetector gestureDetector = new GestureDetector(PfCommon.getContext(),
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            handleBackPressed();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    });
    /**
     * Created in onCreate; it shows the not-supported dialog for product actions and gets a look
     * at activity results before the base class.
     */
    private ChinaIapStub billingHelper;

    // The listener to handle operations from fragment.
    private AudienceFragment.AudienceListener fragmentListener = new AudienceFragment.AudienceListener() {
        @Override
        public void onTryLook() {
            // The event needs the live id, so nothing is logged while the room info or its live is
            // missing.
            if (hasLiveInfo()) {
                new LiveViewEvent("try_it", liveRoomInfo.live.liveId);
            }
        }

        @Override
        public void preloadTryLook() {
            if (hasLiveInfo()) {
                new LiveViewEvent("try_it_show", liveRoomInfo.live.liveId);
            }
        }

        @Override
        public void openUrl(String url) {
            Intents.openWebPage(LiveAudienceActivity.this, url, 4, 0L, null, true);
        }

        @Override
        public void onLaunchIntent(Intent intent) {
            // Whatever class the fragment's intent named, it is redirected to
            // PollWebViewerActivity; the result returns through onActivityResult with request code
            // 48179.
            intent.setClass(LiveAudienceActivity.this, PollWebViewerActivity.class);
            startActivityForResult(intent, 48179);
        }

        @Override
        public void openSurvey(String url) {
            // A survey link reuses the poll viewer path with browser mode 4.
            onLaunchIntent(new Intent().putExtra("RedirectUrl", url).putExtra("BrowserMode", 4));
        }

        @Override
        public void openQuiz(String productPage) {
            Intent intent = new Intent();
            intent.putExtra("RedirectUrl", productPage);
            intent.putExtra("BrowserMode", 5);
            intent.putExtra("ForceDisableZoomButton", true);
            intent.setClass(LiveAudienceActivity.this, QuizWebViewerActivity.class);

            // The live id and host name are added only for the TrainerControl quiz type and only
            // when the fragment's room info has a live. isQuizDone takes the fragment's shopping
            // flag in every case.
            if ("TrainerControl".equals(LiveAudienceActivity.this.audienceFragment.getChatBaseUrl())
                    && LiveAudienceActivity.this.audienceFragment.getLiveRoomInfo() != null
                    && LiveAudienceActivity.this.audienceFragment.getLiveRoomInfo().live != null) {
                intent.putExtra("liveID",
                        String.valueOf(LiveAudienceActivity.this.audienceFragment.getLiveRoomInfo().live.liveId));
                intent.putExtra("hostName",
                        LiveAudienceActivity.this.audienceFragment.getLiveRoomInfo().live.hostName);
            }
            intent.putExtra("isQuizDone", LiveAudienceActivity.this.audienceFragment.isShoppingEnabled());
            startActivityForResult(intent, 48180);
        }
    };

    /**
     * Guard used before events that read liveRoomInfo.live.liveId, because the room info or its
     * live may be null.
     */
    private boolean hasLiveInfo() {
        return liveRoomInfo != null && liveRoomInfo.live != null;
    }

    /**
     * Installed by exitFloatingWindow just before minimizing. When the animation ends, it tells
     * the fragment the live is ready and turns the product button back on. It then unregisters
     * itself so later panel animations don't repeat this.
     */
    private DraggableLivePanel.AnimationCompleteCallback panelAnimationCallback =
            new DraggableLivePanel.AnimationCompleteCallback() {
        @Override
        public void onAnimationComplete() {
            if (audienceFragment != null) {
                audienceFragment.onLiveReady();
                audienceFragment.enableProductButton();
            }
            if (livePanel != null) {
                livePanel.setAnimationCompleteCallback(null);
            }
        }
    };

    @Override
    public PostListDataSource getDataSource() {
        // Delegates to getPostAdapter, which returns null in this class.
        return getPostAdapter();
    }

    // The callback to handle live player states.
    public class AudiencePlayerCallback extends AudienceLiveSupport {
        AudiencePlayerCallback(Activity activity, AudienceFragment fragment, LiveRoomInfo
                roomInfo) {
            super(activity, fragment, roomInfo);
        }

        @Override
        public void onVideoClicked() {
            // The target is set before the parent handles the click, so anything the parent logs
            // carries it.
            DefaultEventLog.setTarget("live_video");
            super.onVideoClicked();
        }

        @Override
        public void onLoginRequired(String message) {
            // Shows the background, using the fragment's default cover or the blurred host avatar.
            // It marks the fragment for rebuild on resume and removes it. commitAllowingStateLoss
            // lets the removal go through even after the activity state was saved, where commit
            // would throw.
            AudienceFragment fragment = audienceFragmentRef.get();
            if (fragment != null) {
                Uri defaultCoverUri = fragment.getDefaultCover();
                backgroundView.setVisibility(View.VISIBLE);

                // Fall back to the host's avatar if no cover uri is available.
                if (Uri.EMPTY.equals(defaultCoverUri)) {
                    loadHostAvatar(hostAvatarUri, backgroundView);
                } else {
                    backgroundView.setImageURI(defaultCoverUri);
                }

                // Set the flag to reload the audience fragment on resume.
                reloadOnResume = true;

                // Remove audience fragment.
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            super.onLoginRequired(message);
        }

        @Override
        public void openUrl(String url) {
            // Parse the url and load post in-place if necessary.
            if (HangupFilters.forActivity(getActivity()).pass()) {
                try {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    DeepLinkParser.DeepLinkResult deepLinkResult = DeepLinkParser.parse(uri);
                    if (scheme != null && scheme.startsWith("y") && scheme.endsWith("bc") &&
                            deepLinkResult.host.equals(getString(R.string.bc_host_post))) {
                        long postId = deepLinkResult.id == null ? -1L : deepLinkResult.id;
                        loadPost(postId, url);
                        return;
                    }
                } catch (Exception e) {
                    Log.d("LiveAudienceActivity", "", e);
                }
            }

            // Fallback to default handling.
            super.openUrl(url);
        }

        /**
         * Runs only for a logged-in user and a live with a host id. It asks the server whether the
         * user follows the host and logs end_view_following or end_view_follow. The live info is
         * checked again when the reply arrives.
         */
        private void reportEndFollowEvent() {
            if (AccountManager.getAccountToken() != null && liveRoomInfo.live.hostId != null) {
                // Get host's info to check if the user is following or not.
                NetworkUser.queryUserInfo(liveRoomInfo.live.hostId, AccountManager.getUserId(), AccountManager.getAccountToken())
                        .then(new PromisedTask.ResultCallback<UserInfo>() {
                    @Override protected void onDone(UserInfo userInfo) {
                        if (userInfo != null && hasLiveInfo()) {
                            if (userInfo.isFollowed != null && userInfo.isFollowed)
                                new LiveViewEvent("end_view_following", liveRoomInfo.live.liveId);
                            else
                                new LiveViewEvent("end_view_follow", liveRoomInfo.live.liveId);
                        }
                    }
                });
            }
        }

        @Override
        public void onUriReceived(Uri uri) {
            super.onUriReceived(uri);

            // Caption-enabled quiz before expiry or after the session: an ENDED fragment is cached
            // first, then an ENDED_WITH_QUIZ fragment is shown. While the overlay is visible, the
            // cached ended fragment is restored instead. Otherwise the follow state is reported
            // and a plain ENDED fragment replaces the live one.
            if (isBeforeOrAfterSession()) {
                createEndedFragment(uri);
                switchFragment(LiveFragmentFactory.AudienceType.ENDED_WITH_QUIZ, uri);
            } else if (audienceFragment.isOverlayVisible()) {
                restoreEndedFragment();
            } else {
                reportEndFollowEvent();
                switchFragment(LiveFragmentFactory.AudienceType.ENDED, uri);
            }
        }

        @Override
        public void onProductClicked(View v, String url, String sourceType) {
            // Hide the background before showing the product page.
            backgroundView.setVisibility(View.GONE);
            // Remembered so a post link opened later from this product page is tracked with this
            // source.
            listSource = sourceType;

            super.onProductClicked(v, url, sourceType);
        }

        /**
         * The event depends on the fragment type. For an ended fragment, the live id is stored
         * under the EPG preference key. For an interactive fragment, the toolbar mode returned by
         * getTopToolbarMode chooses between a product-list cancel event and "live_cancel" sources.
         */
        private void reportCancelEvent() {
            AudienceFragment fragment = audienceFragmentRef.get();
            if (fragment != null && hasLiveInfo()) {
                // cancel is logged for any fragment type, before the type-specific sources are
                // set.
                new LiveViewEvent("cancel", liveRoomInfo.live.liveId);

                if (fragment instanceof LiveEndedFragment) {
                    BeautyCircleLogger.getInstance().putLong("PREF_KEY_LIVE_END_GOTO_EPG_LIVE_ID", liveRoomInfo.live.liveId);
                    ShowListEvent.setSources("live_end");
                    VideoWallLog.setSources("live_end");
                } else if (fragment instanceof LiveInteractiveFragment) {
                    LiveTopToolbarViewHolder.Mode mode =
                            ((LiveInteractiveFragment) fragment).getTopToolbarMode();
                    if (mode == LiveTopToolbarViewHolder.Mode.COMPACT) {
                        new BC_Product_ListEvent(
                                BC_Product_ListEvent.Operation.CANCEL,
                                String.valueOf(liveRoomInfo.live.liveId), "");
                    } else {
                        ShowListEvent.setSources("live_cancel");
                        VideoWallLog.setSources("live_cancel");
                    }
                }
            }
        }

        /**
         * After the parent's handling and the cancel events, the EPG opens unless the launching
         * intent carried the BACK_TARGET_FINISH extra set to true.
         */
        @Override
        public void onCloseClicked(View view) {
            super.onCloseClicked(view);

            reportCancelEvent();

            if (getIntent() != null && getIntent().getBooleanExtra(PfCommon.getContext()
                    .getString(R.string.BACK_TARGET_FINISH), false)) {
                return;
            }

            LiveIntentUtils.openEpg(LiveAudienceActivity.this);
        }

        @Override
        public void onProductAction(View view, String action, Runnable runner) {
            // The runner isn't invoked. When the hang-up filter passes, the billing stub shows its
            // not-supported dialog for the action with an empty purchase callback, and a buy
            // operation is logged.
            Activity activity = getActivity();
            if (HangupFilters.forActivity(activity).pass()) {
                billingHelper.showNotSupportedDialog(LiveAudienceActivity.this, action,
                        new BillingCallbacks.PurchaseCallback() {});

                CoinsEvent.logOperation("buy", "live");
            }
        }

        @Override
        public void onViewerClicked(View view, Live.Viewer viewer) {
            // Switches the player to the full-screen default profile before the parent handles the
            // viewer click.
            reportFollowClick();
            super.onViewerClicked(view, viewer);
        }

        void reportFollowClick() {
            AudienceFragment fragment = audienceFragmentRef.get();
            if (fragment != null) {
                fragment.setPlayerProfile(AudienceFragment.PlayerProfile.FULL_SCREEN_DEFAULT);
            }
        }

        /**
         * Called from onResume to reset the player profile each time the screen returns.
         */
        void setInvalidProfile() {
            AudienceFragment fragment = audienceFragmentRef.get();
            if (fragment != null) {
                fragment.setPlayerProfile(AudienceFragment.PlayerProfile.INVALID);
            }
        }
    }

    /**
     * Returns without loading when avatarUri is null. Otherwise Glide loads the live's hostAvatar
     * string into imageView, passed through BlurTransformation.
     */
    private void loadHostAvatar(Uri avatarUri, ImageView imageView) {
        if (avatarUri == null)
            return;

        // Apply a blur filter to the activity background.
        Glide.with(this).load(liveRoomInfo.live.hostAvatar)
                .apply(new RequestOptions().transform(new BlurTransformation(this, 0.1f, 4)))
                .into(imageView);
    }

    /**
     * True only when captions are enabled and the chat base URL equals BeforeExpired or
     * AfterSession; onUriReceived uses it to pick the quiz variant of the ended screen.
     */
    private boolean isBeforeOrAfterSession() {
        return audienceFragment.isCaptionEnabled() &&
                ("BeforeExpired".equals(audienceFragment.getChatBaseUrl()) ||
                        "AfterSession".equals(audienceFragment.getChatBaseUrl()));
    }

    public PfBasePostListAdapter getPostAdapter() {
        return null;
    }

    /**
     * Does nothing when the layout lacks the panel container. Ended types hide the product bars
     * and let the screen turn off, while other types keep it on. Quiz and poll settings move from
     * the outgoing fragment to the new one, then the panel and player callback are rebuilt around
     * it.
     */
    private void switchFragment(AudienceType audienceType, Uri uri) {
        if (findViewById(R.id.draggable_panel_container) != null) {
            boolean endedMode = (audienceType == AudienceType.ENDED ||
                    audienceType == AudienceType.ENDED_WITH_QUIZ);
            if (endedMode)
                hideProductBars();

            if (findViewById(R.id.root) != null)
                findViewById(R.id.root).setKeepScreenOn(!endedMode);

            Builder<AudienceFragment> fragmentBuilder =
                    LiveFragmentFactory.create(audienceType);
            fragmentBuilder.setRootId(R.id.draggable_panel_container).
                    setLiveRoomInfo(liveRoomInfo);
            // Compared by identity: callers pass the Uri.EMPTY constant itself to mean no default
            // cover.
            if (uri != Uri.EMPTY)
                fragmentBuilder.setDefaultCover(uri);

            if (audienceFragment != null && audienceFragment.isCaptionEnabled()) {
                fragmentBuilder.setQuizType(audienceFragment.getChatBaseUrl());
                fragmentBuilder.setQuizUrl(audienceFragment.getProductBaseUrl());
            }

            // Read before the built fragment replaces audienceFragment; after that the outgoing
            // fragment's poll state can no longer be reached.
            String pollBaseUrl = (audienceFragment != null) ? audienceFragment.getPollBaseUrl() : null;
            boolean isPollAvailable = (audienceFragment != null) && audienceFragment.isPollAvailable();
            audienceFragment = fragmentBuilder.build();
            audienceFragment.setPollBaseUrl(pollBaseUrl);
            audienceFragment.setPollAvailable(isPollAvailable);
            audienceFragment.setAudienceListener(fragmentListener);
            audienceFragment.setLiveRoomListener(this);

            // Without this the panel would keep showing the outgoing fragment as its top view.
            if (livePanel != null)
                setupDraggablePanel();

            // Rebuilt so player events reach the new fragment instead of the replaced one.
            playerCallback = new AudiencePlayerCallback(LiveAudienceActivity.this,
                    audienceFragment, liveRoomInfo);
        }
    }

    // Cache the ended fragment and only transfer the fragment control to audienceFragment.
    private AudienceFragment endedFragment;
    /**
     * Builds an ENDED fragment with the same cover and poll settings and wires its listeners, but
     * doesn't attach it to the panel. It waits in endedFragment until restoreEndedFragment makes
     * it current.
     */
    private void createEndedFragment(Uri uri) {
        Builder<AudienceFragment> fragmentBuilder =
                LiveFragmentFactory.create(AudienceType.ENDED);
        fragmentBuilder.setRootId(R.id.draggable_panel_container).
                setLiveRoomInfo(liveRoomInfo);
        if (uri != Uri.EMPTY)
            fragmentBuilder.setDefaultCover(uri);

        // reuse poll values
        String pollBaseUrl = (audienceFragment != null) ? audienceFragment.getPollBaseUrl() : null;
        boolean isPollAvailable = (audienceFragment != null) && audienceFragment.isPollAvailable();

        endedFragment = fragmentBuilder.build();
        endedFragment.setPollBaseUrl(pollBaseUrl);
        endedFragment.setPollAvailable(isPollAvailable);
        endedFragment.setAudienceListener(fragmentListener);
        endedFragment.setLiveRoomListener(this);
    }

    /**
     * Hides the product bars and lets the screen turn off even when nothing is cached. Only a
     * cached ended fragment becomes current, with a new panel setup and player callback.
     */
    private void restoreEndedFragment() {
        if (findViewById(R.id.draggable_panel_container) != null) {
            hideProductBars();

            if (findViewById(R.id.root) != null)
                findViewById(R.id.root).setKeepScreenOn(false);

            if (null != endedFragment) {
                // restore the cached ended fragment
                audienceFragment = endedFragment;
                if (livePanel != null)
                    setupDraggablePanel();

                playerCallback = new AudiencePlayerCallback(LiveAudienceActivity.this,
                        audienceFragment, liveRoomInfo);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.bc_activity_live_audience;
    }

    /** The fragment under the live show in the draggable panel (hidden while the camera shows). */
    protected Fragment getPlayerFragment() {
        return bottomFragment;
    }

    /**
     * Returns the callback made for the current fragment; it changes on every fragment swap.
     */
    @Override
    protected AudienceLiveSupport getLiveSupport() {
        return playerCallback;
    }

    /**
     * Only sets a flag; onResume does the actual swap once the activity is in the foreground.
     */
    @Override
    protected void reloadFromIntent(Intent intent) {
        pendingIntentLoad = true;
    }

    /**
     * The fragment and then the panel get the first chance to consume back. If the panel is
     * missing, or neither maximized nor gone, the close path runs and the activity finishes.
     * Otherwise a post view is open: mirroring is undone, camera mode shows the panel again and
     * stops there unless needsRestore is set, and the floating window is exited.
     */
    @Override
    protected boolean handleBackPressed() {
        if (audienceFragment != null && audienceFragment.handleBackPressed()) {
            return true;
        }
        if (livePanel != null && livePanel.handleBackPressed()) {
            return true;
        }
        if (livePanel == null || !livePanel.isMaximized()) {
            if (livePanel == null || livePanel.getVisibility() != View.GONE) {
                if (audienceFragment != null) {
                    onCloseClicked(audienceFragment.getView());
                }
                finish();
                return true;
            }
        }
        restoreFragment();
        if (cameraMode) {
            livePanel.setVisibility(View.VISIBLE);
            cameraMode = false;
            if (!needsRestore) {
                return true;
            }
        }
        exitFloatingWindow();
        needsRestore = false;
        return true;
    }

    private void handleNewIntent(Intent intent) {
    }

    /**
     * playerCallback is built from whatever audienceFragment holds at this point and replaced once
     * the interactive fragment exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerCallback = new AudiencePlayerCallback(this, audienceFragment, liveRoomInfo);
        postViewPager = (ViewPager) findViewById(R.id.post_view_pager);
        livePostUnit = findViewById(R.id.live_post_unit);
        backgroundView = (ImageView) findViewById(R.id.background);
        livePanel = (DraggableLivePanel) findViewById(R.id.draggable_panel_container);

        billingHelper = new ChinaIapStub(this);
        setTopBarTitle("");

        if (PackageUtils.isStandaloneApp()) {
            getTopBar().hide();
        }

        screenReceiver.registerScreenReceiver();

        // Attach the host's avatar as default for blur-effect if applicable.
        if (liveRoomInfo != null && liveRoomInfo.live != null && liveRoomInfo.live.hostAvatar != null)
            hostAvatarUri = Uri.parse(liveRoomInfo.live.hostAvatar);

        // Apply a blur filter to the activity background.
        loadHostAvatar(hostAvatarUri, backgroundView);
        // The blurred avatar loads now but stays hidden until onLoginRequired shows it.
        backgroundView.setVisibility(View.GONE);

        // Opens the interactive floating window for this room; onDestroy closes it.
        LiveFloatingWindowHelper.openInteractive(liveRoomInfo);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the parent teardown, matching the registration in onCreate; the
        // floating window is closed after it.
        screenReceiver.unregisterScreenReceiver();
        super.onDestroy();
        LiveFloatingWindowHelper.close();
    }

    @Override
    protected void onPermissionGranted(final Bundle savedInstanceState) {
        // When NetworkService isn't ready yet, the fragment setup waits for it, so the fragment is
        // built only once networking is up.
        if (NetworkService.isInitialized()) {
            requestStoragePermission(savedInstanceState);
        } else {
            NetworkService.ready().then(new PromisedTask.ResultCallback<NetworkService>() {
                @Override protected void onDone(NetworkService networkService) {
                    requestStoragePermission(savedInstanceState);
                }
            });
        }
    }

    /**
     * Builds the LIVE_INTERACTIVE fragment in the panel container and attaches the panel and a
     * matching player callback, then passes the launch intent to handleNewIntent. The audience
     * listener is attached later, in onResume.
     */
    protected void requestStoragePermission(Bundle savedInstanceState) {
        // Initialize the draggable panel component
        if (findViewById(R.id.draggable_panel_container) != null) {
            audienceFragment = LiveFragmentFactory
                    .create(AudienceType.LIVE_INTERACTIVE)
                    .setRootId(R.id.draggable_panel_container)
                    .setLiveRoomInfo(liveRoomInfo)
                    .build();
            audienceFragment.setLiveRoomListener(this);

            livePanel = (DraggableLivePanel) findViewById(R.id.draggable_panel_container);
            if (livePanel != null)
                setupDraggablePanel();

            playerCallback = new AudiencePlayerCallback(LiveAudienceActivity.this,
                    audienceFragment, liveRoomInfo);
        }
        this.handleNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A deferred new intent is applied first, so the steps below already see the fresh
        // fragment.
        if (pendingIntentLoad) {
            switchFragment(AudienceType.LIVE_INTERACTIVE, Uri.EMPTY);
            this.handleNewIntent(getIntent());
            pendingIntentLoad = false;
        }

        // The leave event in onPause measures from this instant; for example, a resume at 10,000
        // ms and a pause at 25,000 ms log 15,000. trackPostView and trackViewDuration also move
        // it.
        startTimeMillis = System.currentTimeMillis();
        reportShowEvent();

        // Rebuild after onLoginRequired removed the fragment; it waits for NetworkService.
        if (reloadOnResume) {
            reloadOnResume = false;
            NetworkService.ready().then(new PromisedTask.ResultCallback<NetworkService>() {
                @Override protected void onDone(NetworkService networkService) {
                    switchFragment(AudienceType.LIVE_INTERACTIVE, Uri.EMPTY);
                }
            });
        }

        // Attached again here because the fragment created in requestStoragePermission gets no
        // listener there.
        if (audienceFragment != null) {
            audienceFragment.setAudienceListener(fragmentListener);
        }

        // A maximized panel means a post view is open, so its view is tracked again on return.
        if (livePanel != null && livePanel.isMaximized()) {
            trackPostView();
        }

        if (playerCallback != null)
            playerCallback.setInvalidProfile();

        if (PackageUtils.isStandaloneApp()) {
            new ShopcartEvent("show", "post");
        }
    }

    @Override
    protected void onPause() {
        // Logs how long the screen was shown since startTimeMillis; skipped without live info.
        if (hasLiveInfo()) {
            long now = System.currentTimeMillis();
            new LiveViewEvent("leave", liveRoomInfo.live.liveId, (now - startTimeMillis));
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment sees every result first. The base class gets it only when the billing stub
        // reports the result is not its own.
        if (audienceFragment != null) {
            audienceFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void openMakeupCamera(Intent intent) {
        backgroundView.setVisibility(View.GONE);
        // When the intent doesn't carry the camera-mode flag, this becomes false and the next back
        // press skips the camera branch.
        cameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        if (audienceFragment != null) {
            // Mirrored in both branches; restoreFragment undoes it on the next back press.
            audienceFragment.setMirrored(true);
        }

        // A mirror request is broadcast as a change-look message. Otherwise the makeup camera
        // starts through its deep link.
        if (intent.getBooleanExtra("LIVE_IS_MIRROR", false)) {
            intent.setAction("live_event_message_change_look");
            sendBroadcast(intent);
        } else {
            intent.setData(Uri.parse("ymk://action_makeupcam/"));
            startActivity(intent);
        }
    }

    /**
     * Undoes the mirroring set by openMakeupCamera; called from handleBackPressed.
     */
    public void restoreFragment() {
        if (audienceFragment != null) {
            audienceFragment.setMirrored(false);
        }
    }

    public void onBuyCoinsShown() {
        CoinsEvent.logShow("live", "buy_coins");
    }

    /**
     * Either bar may be missing from the layout, and one that is already hidden is left alone.
     */
    private void hideProductBars() {
        View productPromotionBottomBar = findViewById(R.id.product_promotion_bottom_bar_root);
        if (productPromotionBottomBar != null &&
                productPromotionBottomBar.getVisibility() == View.VISIBLE) {
            productPromotionBottomBar.setVisibility(View.GONE);
        }

        View productCabinet = findViewById(R.id.product_promotion_cabinet);
        if (productCabinet != null && productCabinet.getVisibility() == View.VISIBLE) {
            productCabinet.setVisibility(View.GONE);
        }
    }

    /**
     * The show event is built whether fetching the static info succeeds or fails; the fetch only
     * sets when it happens and fills productSource first. The listener is read before the fetch
     * starts.
     */
    private void reportShowEvent() {
        final BcUtils.ResultListener listener = BcUtils.getListener();

        FutureUtils.attach(
                fetchStaticLiveInfo(), new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        if (hasLiveInfo()) {
                            LiveViewEvent showEvent = new LiveViewEvent("show", liveRoomInfo.live.liveId);
                            if (listener != null)
                                listener.onComplete(showEvent);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (hasLiveInfo()) {
                            LiveViewEvent showEvent = new LiveViewEvent("show", liveRoomInfo.live.liveId);
                            if (listener != null)
                                listener.onComplete(showEvent);
                        }
                    }
                });
    }

    /**
     * Fails at once without room info and completes at once when staticLiveInfo is cached.
     * Otherwise it queries the server, and both the reply and an error update productSource and
     * complete the future with null, so callers can't tell a failed request from a successful one.
     */
    private ListenableFuture<Void> fetchStaticLiveInfo() {
        final SettableFuture<Void> future = SettableFuture.create();
        if (liveRoomInfo == null || liveRoomInfo.live == null)
            return Futures.immediateFailedFuture(new RuntimeException("live room info is null!"));
        else if (staticLiveInfo != null)
            return Futures.immediateFuture(null);

        NetworkLive.getStaticLiveInfo(liveRoomInfo.live.liveId)
                .then(new PromisedTask.ResultCallback<Live.GetStaticLiveInfoResponse>() {
                    @Override protected void onDone(Live.GetStaticLiveInfoResponse liveInfo) {
                        staticLiveInfo = liveInfo;
                        updateListSource();
                        future.set(null);
                    }

                    @Override protected void onError(int errorCode) {
                        super.onError(errorCode);
                        updateListSource();
                        future.set(null);
                    }
                });
        return future;
    }

    /**
     * Order: the first shop entry's URL, then product_list when the live has SKUs, else an empty
     * string. For example, no shop info and two SKUs gives product_list.
     */
    private void updateListSource() {
        if (staticLiveInfo != null &&
                !CollectionUtils.isEmpty(staticLiveInfo.shopInfo)) {
            LiveViewEvent.productSource = staticLiveInfo.shopInfo.get(0).url;
        } else if (!CollectionUtils.isEmpty(liveRoomInfo.live.skus)) {
            LiveViewEvent.productSource = "product_list";
        } else {
            LiveViewEvent.productSource = "";
        }
    }

    /**
     * Initialize the draggable panel.
     */
    private void setupDraggablePanel() throws Resources.NotFoundException {
        livePanel.setFragmentManager(getSupportFragmentManager());
        livePanel.setTopFragment(audienceFragment);
        livePanel.setTopViewHeight(getWindowManager().getDefaultDisplay().getHeight());
        livePanel.setBottomFragment(bottomFragment);
        livePanel.setGestureDetector(gestureDetector);
        livePanel.inflateLiveView();
        livePanel.setTopFragmentResize(true);

        if (panelLayoutListener != null)
            livePanel.getViewTreeObserver().removeGlobalOnLayoutListener(panelLayoutListener);
        panelLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // The rect is reused on each layout pass. The last size is kept per listener, so a new
            // listener resizes on its first layout.
            private Rect visibleFrame = new Rect();
            private int lastWidth, lastHeight;

            @Override
            public void onGlobalLayout() {
                getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

                int height = visibleFrame.height();
                int width = visibleFrame.width();

                // Only a height change resizes the top view, as when the visible frame drops from
                // 1920 to 1100 px; a change in width alone is ignored.
                if (height != lastHeight) {
                    livePanel.updateTopViewHeight(lastHeight = height);
                    livePanel.setTopViewWidth(lastWidth = width);
                    livePanel.setTopFragmentResize(true);
                }
            }
        };
        livePanel.getViewTreeObserver().addOnGlobalLayoutListener(panelLayoutListener);
    }

    /**
     * The page manager is created once, from the first link's intent, and reused by later links.
     * On success a one-page pager shows the main post and the floating window opens; on error a
     * post-not-exist toast shows.
     */
    private void loadPost(long postId, String url) {
        // Create the post page manager on first use.
        if (postAdapter == null)
            postAdapter = PostPageManager.create(this, PostPageManager.DEFAULT_TYPE, buildPostIntent(url));

        // Load the post from server and set up the pager.
        NetworkPost.queryCompletePost(null, postId, null).then(new PromisedTask.ResultCallback<CompletePost>() {
            @Override protected void onDone(final CompletePost post) {
                if (post != null && post.mainPost != null) {
                    postPagerAdapter = new PagerAdapter() {

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            // create a view for given post
                            postAdapter.addPostView(container, 0, post.mainPost);
                            PostPageView page = postAdapter.getPostView(0);

                            if (page != null) {
                                page.load();
                                page.onShown();
                                onPostPageShown();
                            }
                            return page;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            // A view belongs to the page when its tag equals the page object's
                            // hash code.
                            return view.getTag().equals(object.hashCode());
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            // Removes the page's view and drops it from the manager, so the next
                            // instantiation adds a fresh one at index 0.
                            if (object instanceof PostPageView) {
                                PostPageView page = (PostPageView) object;
                                container.removeView(page.view);
                                postAdapter.removePostView(page);
                            }
                        }

                        @Override
                        public int getCount() {
                            return 1;
                        }
                    };

                    postViewPager.setAdapter(postPagerAdapter);
                    enterFloatingWindow();
                }
            }

            @Override protected void onError(int errorCode) {
                super.onError(errorCode);
                Toasts.showText(DisplayUtils.getString(R.string.bc_post_not_exist));
            }
        });
    }

    /**
     * Shows the post unit, puts the live view into floating-window UI mode with 12dp margins and
     * logs the post view.
     */
    private void enterFloatingWindow() {
        // Render post unit and track post view
        livePostUnit.setVisibility(View.VISIBLE);
        if (audienceFragment != null) {
            audienceFragment.setUiMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
        }

        livePanel.setTopViewMargins(
                DisplayUtils.getDimensionPixelSize(R.dimen.t12dp),
                DisplayUtils.getDimensionPixelSize(R.dimen.t12dp));
        trackPostView();
    }

    /**
     * Restores the room's UI mode and disables the product button until panelAnimationCallback
     * re-enables it after the minimize animation. The post unit is then hidden and the view
     * duration logged.
     */
    private void exitFloatingWindow() {
        if (audienceFragment != null) {
            audienceFragment.setUiMode(audienceFragment.getRoomUiMode());
            audienceFragment.disableProductButton();
        }

        livePanel.setAnimationCompleteCallback(panelAnimationCallback);
        livePanel.minimize();
        livePostUnit.setVisibility(View.GONE);

        trackViewDuration();
    }

    @Override
    public void exitPostUnit() {
        // Leaves the post only while the panel is maximized, the state a post view runs in.
        if (livePanel != null && livePanel.isMaximized()) {
            exitFloatingWindow();
        }
    }

    @Override
    public void onRightBtnClick(View view) {
        // Forwards to the single post page only once it holds a post.
        PostPageHelper.PostPageView page = postAdapter.getPostView(0);
        if (page != null && page.getPost() != null) {
            page.onRightButtonClick(view);
        }
    }

    /**
     * Collects tracking parameters from the link's query. lSrc replaces the stored list source
     * when it isn't empty, and SourceType is read with a capital S when present, else as
     * sourceType. For example, a link with sourceType=feed yields SourceType "feed". An exception
     * leaves only the extras set before it.
     */
    private Intent buildPostIntent(String url) {
        // Acquire the parameters from specified post link.
        Intent intent = new Intent();
        try {
            Uri uri = Uri.parse(url);
            String listSource = this.listSource;
            String tmp = uri.getQueryParameter("lSrc");
            if (!TextUtils.isEmpty(tmp)) {
                listSource = tmp;
            }
            String showTopPanel = uri.getQueryParameter("ShowTopPanel");
            String scrollPosition = uri.getQueryParameter("ScrollPosition");
            boolean noCapitalizedSourceType = TextUtils.isEmpty(uri.getQueryParameter("SourceType"));
            String sourceType = uri.getQueryParameter(noCapitalizedSourceType ? "sourceType" : "SourceType");
            String sourceId = uri.getQueryParameter("SourceId");
            String referrerCampaign = getIntent().getStringExtra("referrerCampaign");

            intent.putExtra("lSrc", listSource);
            intent.putExtra("ShowTopPanel", showTopPanel);
            intent.putExtra("ScrollPosition", scrollPosition);
            intent.putExtra("SourceType", sourceType);
            intent.putExtra("SourceId", sourceId);
            intent.putExtra("referrerCampaign", referrerCampaign);
            // Marks the post page to finish on back instead of opening another screen.
            intent.putExtra("backTargetFinish", true);
            intent.putExtra("LiveId", liveRoomInfo.live.liveId);
        } catch (Throwable t) {
            // ignore
        }
        return intent;
    }

    @Override
    public BaseActivity getBaseActivity() {
        return this;
    }

    @Override
    public View getPostUnit() {
        return livePostUnit;
    }

    /**
     * Post pages keep their view-session timer through these accessors.
     */
    @Override
    public long getViewStartTime() { return viewStartTime; }

    @Override
    public void setViewStartTime(long time) { viewStartTime = time; }

    @Override
    public long getAccumulatedViewTime() { return accumulatedViewTime;}

    @Override
    public void setAccumulatedViewTime(long time) { accumulatedViewTime = time;}

    @Override
    public void onPostPageShown() {
        trackPostView();
    }

    @Override
    public int getPostPosition() {
        // The pager holds a single post, so its position is 0.
        return 0;
    }

    /**
     * The empty layout hides with GONE, while the normal layout hides with INVISIBLE and keeps its
     * space.
     */
    @Override
    public void updateLayoutVisibility(boolean showRefreshView, boolean showEmptyView) {
        View emptyLayout = findViewById(R.id.empty_layout);
        if (emptyLayout != null) {
            emptyLayout.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
        }

        View normalLayout = findViewById(R.id.normal_layout);
        if (normalLayout != null) {
            normalLayout.setVisibility(showRefreshView ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public String getFeedSource() {
        return null;
    }

    @Override
    public void onPostChanged(Post post) {

    }

    @Override
    public long getFeedId() {
        return 0;
    }

    //region Customize Post Tracking
    void onScreenOff() {
        // Called from ScreenStateReceiver and forwarded only when a fragment exists.
        if (audienceFragment != null) audienceFragment.onScreenOff();
    }

    /**
     * Called from ScreenStateReceiver when the screen turns on.
     */
    void onScreenOn() {
        if (audienceFragment != null) audienceFragment.onScreenOn();
    }

    /**
     * Logs only once the single page has loaded and its post has a creator: a related_post_show
     * event when related posts are visible, then a show event and a POSTVIEW action. Any loaded
     * page resets startTimeMillis, so the next duration counts from here.
     */
    private void trackPostView() {
        if (postAdapter != null) {
            postAdapter.params.listType = listSource;
            PostPageView page = postAdapter.getPostView(0);
            if (page != null && page.isLoaded()) {
                Post post = page.getPost();
                if (post != null && post.creator != null && page.isRelatedPostsVisible()) {
                    new PostIdEvent("postview", "related_post_show",
                            post.postId, post.creator.userId, entryAction,
                            null, null, null, BaseActivity.sourceType, listSource,
                            liveRoomInfo.live.liveId.toString(), post);
                }
                startTimeMillis = System.currentTimeMillis();

                if (post != null && post.creator != null) {
                    new PostIdEvent("postview", "show", page.postId,
                            post.creator.userId, entryAction,
                            null, null, null, BaseActivity.sourceType, listSource,
                            liveRoomInfo.live.liveId.toString(), post);
                    logPostAction(BaseArcMenuActivity.PostAction.POSTVIEW, post.postId, "postview");
                }
            }
        }
    }

    /**
     * Logs two durations: now minus startTimeMillis, and accumulatedViewTime plus the open view
     * session. For example, start 5,000, viewStartTime 8,000, accumulated 2,000 and now 12,000
     * give about 7,000 and 6,000. Both view timers then reset, and startTimeMillis restarts.
     */
    private void trackViewDuration() {
        long now = System.currentTimeMillis();
        if (postAdapter != null && postAdapter.getPostView(0) != null) {
            PostPageView page = postAdapter.getPostView(0);
            if (page == null)
                return;

            // Update the accumulated duration and log the view session.
            if (viewStartTime > 0L)
                accumulatedViewTime += System.currentTimeMillis() - viewStartTime;

            String postType = page.getPost() != null ? page.getPost().postType : null;
            String liveStatus = page.getPost() != null ? page.getPost().getLiveStatus() : null;
            new PostIdEvent(now - this.startTimeMillis, accumulatedViewTime, postType, liveStatus,
                    postAdapter.params.listType, BaseActivity.sourceId, page.getTrackingData());
            this.startTimeMillis = System.currentTimeMillis();

            // Reset the start timestamp and view duration.
            viewStartTime = 0L;
            accumulatedViewTime = 0L;
        }
    }
    //endregion

    private static class ScreenStateReceiver extends BroadcastReceiver {
        /**
         * The static class reaches the activity through this field.
         */
        LiveAudienceActivity activity;

        ScreenStateReceiver(LiveAudienceActivity activity) {
            this.activity = activity;
        }

        /**
         * Screen on and off broadcasts are delivered only to receivers registered at runtime,
         * which is why this receiver is registered here rather than in the manifest.
         */
        void registerScreenReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            activity.registerReceiver(this, filter);
        }

        void unregisterScreenReceiver() {
            activity.unregisterReceiver(this);
        }

        /**
         * Each action is checked on its own; any other action is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
                activity.onScreenOff();
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
                activity.onScreenOn();
        }
    }
}
