/*
 * Shows a post page and, when the post is a live or replay post, plays it in a draggable panel
 * hosting a replay audience fragment instead of the base class's fullscreen video. applyPostInfo
 * runs from onPostShown, onPostHidden and openVideoFullscreen. It records whether the post is
 * live, plus the avatar and view count that createAudienceFragment passes to the player.
 * openVideoFullscreen builds the fragment and panel, and once live info arrives from the network,
 * startLiveRoom binds the room and shows the panel. A post link opened from the player loads as a
 * one-page pager beside the shrunk player (floating window mode), and collapseToPanel returns to
 * the room view. Back, pause and resume switch playback activity and the screen-on flag.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.WindowManager;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.DraggableBottomFragment;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.LiveFloatingWindowHelper;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.beautycircle.utility.UriUtils;
import com.torletro.beautycircle.utility.post.PostPageHelper;
import com.torletro.beautycircle.utility.post.PostPageManager;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.android.exoplayer2.util.Util;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.PfCommon;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.daltarex.pages.live.LiveRoomListener;
import daltarex.pages.live.fragment.AudienceFragment;
import daltarex.pages.live.fragment.LiveFragmentFactory;
import daltarex.pages.live.fragment.ReplayFragment;

public class PostActivity extends BasePostActivity implements LiveRoomListener {
    /**
     * Set once applyPostInfo has seen a post; until then openVideoFullscreen applies info from its
     * own argument so isLivePost is known before it branches.
     */
    protected boolean postInfoLoaded;
    /**
     * Null until createAudienceFragment runs; openVideoFullscreen resets it to null when the media
     * URI changes, so a new player is built for the new post.
     */
    protected AudienceFragment audienceFragment;
    /**
     * One instance, reused as the panel's bottom fragment each time setupLivePanel runs.
     */
    private final Fragment bottomFragment = new DraggableBottomFragment();
    /**
     * Chosen by PostPageHelper.isLivePost in applyPostInfo; selects the panel path or the
     * base-class path in openVideoFullscreen, stopPlayback and handleBackPressed.
     */
    protected boolean isLivePost;
    protected DraggableLivePanel livePanel;
    protected boolean livePlaybackPaused;
    /**
     * Read from the intent's LiveCameraMode extra in openMakeupCamera; handleBackPressed consumes
     * it once.
     */
    protected boolean liveCameraMode;     // Transit to Makeupcam mode, Used to show Live panel after leaving Makeupcam
    protected boolean resumeAfterPanelHide;
    /**
     * Looked up from the layout again on each loadBuyPost call.
     */
    private ViewPager buyPostPager;
    private PagerAdapter buyPostAdapter;
    /**
     * Built on the first loadBuyPost call with extras taken from that first URL; later links reuse
     * it with those extras.
     */
    private PostPageManager postPageManager;
    /**
     * Provider of the last product click, used as the lSrc fallback when a link has none.
     */
    private String lastSource;
    /**
     * A new instance per live room, made in startLiveRoom; getLiveSupport returns null before
     * that.
     */
    protected PostPlayerCallbacks playerCallbacks;
    /**
     * Both values reach only an audience fragment created after applyPostInfo has run.
     */
    private Uri creatorAvatarUri;
    private int videoViewCount;
    /**
     * Kept so setupLivePanel can remove the previous listener before adding a new one, so repeated
     * setups do not stack listeners.
     */
    private ViewTreeObserver.OnGlobalLayoutListener panelLayoutListener;
    /** How the post page was reached ("push_notification" or "in_app"), for the view events. */
    public String actionSource;

    /** Leaves the post page as the back key does. */
    public void goBack() {
        onBackPressed();
    }

    /** Tells that the post could not be loaded; dismissing the message calls cancelListener. */
    public void showLoadErrorDialog(DialogInterface.OnCancelListener cancelListener) {
        // The OK button cancels the dialog, so both OK and a back or outside dismissal reach
        // cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(R.string.bc_error_network_error)
                .setPositiveButton(R.string.bc_error_dialog_ok, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * Empty, so a new intent does not reload this page.
     */
    @Override
    protected void reloadFromIntent(Intent postIntent) {
    }

    /**
     * Player callbacks bound to one live room; its overrides send post links, product clicks,
     * received URIs and the close button back to this activity.
     */
    public class PostPlayerCallbacks extends AudienceLiveSupport {
        PostPlayerCallbacks(Activity activity, AudienceFragment audienceFragment, LiveRoomInfo liveRoomInfo) {
            super(activity, audienceFragment, liveRoomInfo);
        }

        @Override
        public void openUrl(String url) {
            // Only when the hangup filter passes is the URL tried as a post deep link. A matching
            // link loads in-page and returns; anything else, including a parse failure, goes to
            // super.openUrl.
            if (HangupFilters.forActivity(getActivity()).pass()) {
                try {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    DeepLinkParser.DeepLinkResult result = DeepLinkParser.parse(uri);
                    // The scheme must be non-null, start with "y" and end with "bc", and the host
                    // must equal the bc_host_post string; a null host throws here and is caught,
                    // so the link falls through to super.openUrl.
                    if (scheme != null && scheme.startsWith("y") && scheme.endsWith("bc") && result.host.equals(PostActivity.this.getString(R.string.bc_host_post))) {
                        // A link without an id still loads, with postId -1.
                        long postId = result.id != null ? result.id : -1;
                        PostActivity.this.loadBuyPost(postId, url);
                        return;
                    }
                } catch (Exception ex) {
                    Log.d("PostActivity", "", ex);
                }
            }
            super.openUrl(url);
        }

        @Override
        public void onProductClicked(View btn, String productUri, String provider) {
            // Saved before the base handler runs, so buildIntentFromUrl can use it as lSrc.
            lastSource = provider;
            super.onProductClicked(btn, productUri, provider);
        }

        @Override
        public void onUriReceived(Uri uri) {
            // A panel that is not maximized is hidden, unless the replay player is shrunk for it (compact mode).
            // In that case the panel stays and only playback is made inactive.
            if (!livePanel.isMaximized() && !((ReplayFragment) audienceFragment).isCompactMode()) {
                PostActivity.this.hideLivePanel();
            } else {
                PostActivity.this.setPlaybackActive(false);
            }
        }

        @Override
        public void onCloseClicked(View view) {
            // Routed through this activity's stopPlayback, so for a live post the panel is hidden
            // rather than only the base player stopped.
            PostActivity.this.stopPlayback();
        }
    }

    /**
     * Copies source-tracking query parameters of a post link into extras for PostPageManager.
     * "sourceType" wins over "SourceType" when non-empty: ?SourceType=a&sourceType=b gives "b",
     * and ?SourceType=a alone gives "a". referrerCampaign comes from this activity's intent, not
     * the URL. If any step throws, the extras set before it stay and the intent is still returned.
     */
    private Intent buildIntentFromUrl(String url) {
        Intent result = new Intent();
        try {
            Uri uri = Uri.parse(url);
            String srcState = uri.getQueryParameter("lSrc");
            if (TextUtils.isEmpty(srcState)) {
                srcState = lastSource;
            }
            String showTopPanel = uri.getQueryParameter("ShowTopPanel");
            String scrollPosition = uri.getQueryParameter("ScrollPosition");
            String oldSourceType = uri.getQueryParameter("SourceType");
            String sourceType = uri.getQueryParameter("sourceType");
            String sourceId = uri.getQueryParameter("SourceId");
            String referrerCampaign = getIntent().getStringExtra("referrerCampaign");

            result.putExtra("lSrc", srcState);
            result.putExtra("ShowTopPanel", showTopPanel);
            result.putExtra("ScrollPosition", scrollPosition);
            result.putExtra("SourceType", TextUtils.isEmpty(sourceType) ? oldSourceType : sourceType);
            result.putExtra("SourceId", sourceId);
            result.putExtra("referrerCampaign", referrerCampaign);
            result.putExtra("backTargetFinish", true);
            result.putExtra("LiveId", liveRoomInfo.live.liveId);
        } catch (Throwable e) {
            // do nothing.
        }
        return result;
    }

    /**
     * Does nothing when the layout has no pager. Otherwise it fetches the complete post, installs
     * a one-page adapter and switches the player to floating window mode; on a failed query it
     * shows a not-exist toast after the base error handling.
     */
    private void loadBuyPost(long postId, final String url) {
        buyPostPager = (ViewPager) findViewById(R.id.buy_post_view_pager);
        if (buyPostPager == null) {
            return;
        }
        if (postPageManager == null) {
            postPageManager = PostPageManager.create(postFragment, PostPageManager.DEFAULT_TYPE, buildIntentFromUrl(url));
        }

        NetworkPost.queryCompletePost(null, postId, null).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object param) {
                handleCompletePost((CompletePost) param);
            }

            protected void handleCompletePost(final CompletePost completePost) {
                // A null result or a post with no main post leaves the current pager untouched.
                if (completePost == null || completePost.mainPost == null) {
                    return;
                }

                // Exactly one page, built from the main post at index 0 each time the pager
                // instantiates it.
                buyPostAdapter = new PagerAdapter() {
                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        // The view is added at index 0 and then read back from index 0; if none is
                        // found, null is returned as the page object.
                        postPageManager.addPostView(container, 0, completePost.mainPost);
                        PostPageHelper.PostPageView pageView = postPageManager.getPostView(0);
                        if (pageView != null) {
                            pageView.load();
                            pageView.onShown();
                        }
                        return pageView;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        // A view belongs to a page object when the view's tag equals that object's
                        // hashCode().
                        return view.getTag().equals(object.hashCode());
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        // Skips objects that are not page views, such as a null returned by
                        // instantiateItem.
                        if (!(object instanceof PostPageHelper.PostPageView)) {
                            return;
                        }
                        PostPageHelper.PostPageView pageView = (PostPageHelper.PostPageView) object;
                        container.removeView(pageView.view);
                        postPageManager.removePostView(pageView);
                    }

                    @Override
                    public int getCount() {
                        return 1;
                    }
                };

                buyPostPager.setAdapter(buyPostAdapter);
                // Runs only after the adapter is set, so the pager is filled when it becomes
                // visible.
                showFloatingWindow();
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                Toasts.showText(DisplayUtils.getString(R.string.bc_post_not_exist));
            }
        });
    }

    /**
     * Attached to the panel's top view in setupLivePanel. A confirmed single tap collapses back to
     * the room view while landscape is locked, and otherwise makes playback active again.
     */
    private final GestureDetector topGestureDetector = new GestureDetector(PfCommon.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (audienceFragment.isLandscapeLocked()) {
                collapseToPanel();
            } else {
                setPlaybackActive(true);
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when the layout has no panel; later code checks for that.
        livePanel = (DraggableLivePanel) findViewById(R.id.draggable_panel_container);
    }

    @Override
    public void onPostHidden(Post post) {
        if (post != null) {
            String sourceId = BaseActivity.sourceId;
            // A view is logged when the post is hidden, with the id of the source that opened the
            // page (null when none did).
            logPostAction(BaseArcMenuActivity.PostAction.POSTVIEW, post.postId, "postview", sourceId);

            applyPostInfo(post);
        }
    }

    @Override
    public void onPostShown(Post post) {
        if (post != null) {
            applyPostInfo(post);

            AutoPlaySettingActivity.AutoPlayMode mode = AutoPlaySettingActivity.AutoPlayMode.valueOf(BeautyCircleLogger.getInstance().getString("AutoPlaySetting", AutoPlaySettingActivity.AutoPlayMode.WIFI.name()));
            boolean isAutoPlay = false;
            if (mode == AutoPlaySettingActivity.AutoPlayMode.NONE
                || ((mode == AutoPlaySettingActivity.AutoPlayMode.WIFI) && !NetworkErrorUtils.isWifiConnected())
                || !NetworkErrorUtils.isNetworkAvailable()) {
                /* do nothing */
            } else {
                isAutoPlay = true;
            }
            Uri uri = post.getMediaUri();
            if (uri != null && UriUtils.isVideoUri(uri) && isAutoPlay) {
                openVideoFullscreen(post);
            }
        }
    }

    /**
     * Set on the fragment when it is created and again on every onResume.
     */
    private AudienceFragment.AudienceListener audienceListener = new AudienceFragment.AudienceListener() {

        @Override
        public void onTryLook() {
        }

        @Override
        public void preloadTryLook() {
        }

        @Override
        public void openUrl(String redirectUrl) {
            Intents.openWebPage(PostActivity.this,
                    redirectUrl,
                    4,
                    0L,
                    null,
                    true
            );
        }

        @Override
        public void onLaunchIntent(Intent intent) {
            // Any launched intent is retargeted to the poll viewer; openSurvey reuses this with
            // browser mode 4.
            intent.setClass(PostActivity.this, PollWebViewerActivity.class);
            startActivity(intent);
        }

        @Override
        public void openSurvey(String url) {
            onLaunchIntent(new Intent().putExtra("RedirectUrl", url).putExtra("BrowserMode", 4));
        }

        @Override
        public void openQuiz(String productUrl) {
            Intent intent = new Intent();
            intent.putExtra("RedirectUrl", productUrl);
            intent.putExtra("BrowserMode", 5);
            intent.putExtra("ForceDisableZoomButton", true);
            intent.setClass(PostActivity.this, QuizWebViewerActivity.class);
            // The quiz result comes back through onActivityResult, which forwards it to the
            // audience fragment.
            startActivityForResult(intent, 48180);
        }
    };

    /**
     * No-op without a fragment. Active means foreground and not background, with the screen kept
     * on; inactive leaves the foreground, also reports not background, and lets the screen turn
     * off.
     */
    protected void setPlaybackActive(boolean shown) {
        if (audienceFragment != null) {
            if (shown) {
                audienceFragment.onForegroundChanged(true);
                audienceFragment.onBackgroundChanged(false);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                audienceFragment.onForegroundChanged(false);
                audienceFragment.onBackgroundChanged(false);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private void showLivePanel() {
        if (livePanel != null) {
            livePanel.setVisibility(View.VISIBLE);
        }
        setPlaybackActive(true);
    }

    /**
     * INVISIBLE rather than GONE: handleBackPressed treats a GONE panel as one to restore, while
     * an invisible one falls through to the base back handling. super.stopPlayback is called
     * directly because this class's stopPlayback calls back here for live posts.
     */
    private void hideLivePanel() {
        if (livePanel != null) {
            livePanel.setVisibility(View.INVISIBLE);
        }
        setPlaybackActive(false);
        super.stopPlayback();
    }

    @Override
    public void openVideoFullscreen(PostBase postBase) {
        if (postBase == null || postBase.getMediaUri()==null) {
            return;
        }

        if (!postInfoLoaded && (postBase instanceof Post)) {
            applyPostInfo((Post) postBase);
        }

        if (isLivePost) {
            Uri uri = postBase.getMediaUri();
            if (!uri.equals(currentUri)) {
                audienceFragment = null;
            }
            currentUri = uri;

            if (audienceFragment == null) {
                NetworkLive.getLiveInfo(postBase.getLiveId()).then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object param) {
                        onLiveInfoLoaded((Live.GetLiveInfoResponse) param);
                    }

                    protected void onLiveInfoLoaded(Live.GetLiveInfoResponse liveInfo) {
                        startLiveRoom(new LiveRoomInfo.LiveRoomInfoBuilder()
                                .setLive(liveInfo)
                                .setContentUrl(currentUri.toString())
                                .setContentType(Util.inferContentType(currentUri.getPath()))
                                .build());
                    }
                });
                // Runs right after the request is issued, so the fragment and panel exist before
                // the callback's startLiveRoom uses audienceFragment; the callback reads
                // currentUri when it runs, so it sees the latest URI.
                createAudienceFragment();
            } else {
                showLivePanel();
            }
        } else {
            super.openVideoFullscreen(postBase);
        }
    }

    @Override
    public void stopPlayback() {
        if (isLivePost) {
            hideLivePanel();
        } else {
            super.stopPlayback();
        }
    }


    @Override
    protected boolean handleBackPressed() {
        if (livePanel != null && livePanel.isTransitioning()) {
            return true;
        }
        if (isLivePost) {
            if (livePanel != null && livePanel.isMaximized() ||
                (livePanel != null && livePanel.getVisibility() == View.GONE)) {
                exitCameraMode();
                if (liveCameraMode) {
                    livePanel.setVisibility(View.VISIBLE);
                    liveCameraMode = false;
                } else {
                    collapseToPanel();
                }
                return true;
            }

            if (audienceFragment != null && livePanel != null && livePanel.getVisibility() == View.VISIBLE) {
                if (audienceFragment.isPictureInPicture()) {
                    // Do Nothing
                } else {
                    stopPlayback();
                }
                return true;
            }

            if (forceBackToVideoWall) {
                // Cleared before opening, so the redirect happens once.
                forceBackToVideoWall = false;
                LiveIntentUtils.openEpg(this);
            }
        }
        return super.handleBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After the base pause, playback goes inactive and the screen-on flag is cleared.
        setPlaybackActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The panel is reshown only if it was left visible and the fragment already has room info,
        // i.e. startLiveRoom has run.
        if (livePanel != null &&
            livePanel.getVisibility() == View.VISIBLE &&
            audienceFragment != null &&
            audienceFragment.getLiveRoomInfo() != null) {
            showLivePanel();
        }
        if (audienceFragment != null) {
            audienceFragment.setAudienceListener(audienceListener);
        }
    }

    /**
     * Does nothing when the layout lacks the panel container, leaving audienceFragment null.
     * Otherwise it builds a REPLAY fragment with the avatar and view count from applyPostInfo,
     * registers this activity as its room listener and wires the panel.
     */
    protected void createAudienceFragment() {
        if (findViewById(R.id.draggable_panel_container) != null) {
            audienceFragment = LiveFragmentFactory.create(LiveFragmentFactory.AudienceType.REPLAY)
                    .setRootId(R.id.draggable_panel_container)
                    .setDefaultAvatar(creatorAvatarUri)
                    .setViewCount(videoViewCount)
                    .build();
            audienceFragment.setAudienceListener(audienceListener);
            audienceFragment.setLiveRoomListener(this);

            if (livePanel != null) {
                setupLivePanel();
            }
        }
    }

    /**
     * The top view's height starts from the window's visible display frame at setup time; the
     * layout listener added below keeps it in step afterwards.
     */
    private void setupLivePanel() throws Resources.NotFoundException {
        livePanel.setFragmentManager(getSupportFragmentManager());
        livePanel.setTopFragment(audienceFragment);
        Rect displayFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        livePanel.setTopViewHeight(displayFrame.height());
        livePanel.setBottomFragment(bottomFragment);
        livePanel.setGestureDetector(topGestureDetector);
        livePanel.inflateLiveView();
        livePanel.setTopFragmentResize(true);

        if (panelLayoutListener != null) {
            livePanel.getViewTreeObserver().removeOnGlobalLayoutListener(panelLayoutListener);
        }
        panelLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private Rect visibleFrame = new Rect();
            private int lastWidth, lastHeight;

            @Override
            public void onGlobalLayout() {
                getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                int currentHeight = visibleFrame.height();
                int currentWidth = visibleFrame.width();
                // Global layout fires on every pass, so the panel is updated only when the visible
                // frame size changes. If the height drops from 1920 to 1100, the top height
                // becomes 1100, and a later pass at 1100 does nothing. With lastWidth and
                // lastHeight starting at 0, the first non-empty frame always updates.
                if (currentHeight != lastHeight || currentWidth != lastWidth) {
                    livePanel.updateTopViewHeight(lastHeight = currentHeight);
                    livePanel.setTopViewWidth(lastWidth = currentWidth);
                    livePanel.setTopFragmentResize(true);
                }
            }
        };
        livePanel.getViewTreeObserver().addOnGlobalLayoutListener(panelLayoutListener);
    }

    /**
     * showLivePanel reports background false, then the last call reports background true.
     */
    private void startLiveRoom(LiveRoomInfo liveRoomInfo) {
        playerCallbacks = new PostPlayerCallbacks(this, audienceFragment, liveRoomInfo);
        audienceFragment.setLiveRoomInfo(liveRoomInfo);
        LiveFloatingWindowHelper.setRoomInfo(liveRoomInfo);
        showLivePanel();
        audienceFragment.onBackgroundChanged(true);
    }

    @Override
    protected BaseLivePlayerActivity.AudienceLiveSupport getLiveSupport() {
        return playerCallbacks;
    }

    /**
     * Used once a linked post is loaded: the player takes floating-window mode, the pager is shown
     * and the top view gets t12dp margins.
     */
    protected void showFloatingWindow() {
        audienceFragment.setUiMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
        if (buyPostPager != null) {
            buyPostPager.setVisibility(View.VISIBLE);
        }
        livePanel.setTopViewMargins(
                DisplayUtils.getDimensionPixelSize(R.dimen.t12dp),
                DisplayUtils.getDimensionPixelSize(R.dimen.t12dp)
        );
    }

    /**
     * Restores the room's own UI mode and hides the pager. The product button stays disabled until
     * the minimize animation ends, when the callback re-enables it.
     */
    protected void collapseToPanel() {
        audienceFragment.setUiMode(audienceFragment.getRoomUiMode());
        if (buyPostPager != null) {
            buyPostPager.setVisibility(View.GONE);
        }
        if (audienceFragment != null) {
            audienceFragment.disableProductButton();
        }
        livePanel.setAnimationCompleteCallback(panelAnimationCallback);
        livePanel.minimize();
    }

    private DraggableLivePanel.AnimationCompleteCallback panelAnimationCallback = new DraggableLivePanel.AnimationCompleteCallback() {
        @Override
        public void onAnimationComplete() {
            // Fires onLiveReady and re-enables products, then unregisters itself so later panel
            // animations do not repeat this.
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
    public void openMakeupCamera(Intent intent) {
        // The player is mirrored and the LiveCameraMode extra is kept so back can reshow the
        // panel; the intent's data is replaced with the makeup cam action URI.
        audienceFragment.setMirrored(true);
        liveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        intent.setData(Uri.parse("ymk://action_makeupcam/"));
        startActivity(intent);
    }

    public void exitCameraMode () {
        audienceFragment.setMirrored(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (audienceFragment != null) {
            audienceFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ignores null. Avatar and view count are overwritten only when present, so missing fields
     * keep earlier values; the view count is narrowed to int with intValue().
     */
    private void applyPostInfo(Post postInfo) {
        if (postInfo != null) {
            isLivePost = PostPageHelper.isLivePost(postInfo);
            if (postInfo.creator != null) {
                creatorAvatarUri = postInfo.creator.avatar;
            }
            if (postInfo.videoViewCount != null) {
                videoViewCount = postInfo.videoViewCount.intValue();
            }
            postInfoLoaded = true;
        }
    }
}
