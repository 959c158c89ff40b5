/*
 * Plays back a recorded live session and replays its timestamped chat, gifts, bullets, captions
 * and host slide or look changes in step with the video. onActivityCreated builds the views, the
 * player and the media controls; setLiveRoomInfo then queries live info for the survey, poll and
 * quiz buttons and calls setupToolbar, which loads the static info, seeks to a saved start
 * position and starts watching. Once the static info arrives, initReplayMessenger builds a
 * ReplayMessenger that follows the player position and feeds the subscribed handlers. Overlays
 * close one layer per call through dismissOverlays. The resume position is saved on pause, and
 * watch time is reported while the fragment is in the foreground.
 */
package daltarex.pages.live.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.Model;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;
import com.pf.exoplayer2.ui.LivePlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import io.reactivex.functions.Consumer;
import ui.dialogs.AlertDialog;

import daltarex.DaltaRex;
import daltarex.DaltaRexPrefs;
import daltarex.R;
import ycl.daltarex.model.Gift;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.pages.live.AudienceAdapter;
import ycl.daltarex.pages.live.LiveFreeTextViewHolder;
import ycl.daltarex.pages.live.LiveMessageOverlay;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.daltarex.pages.live.LiveTopToolbarViewHolder;
import ycl.daltarex.pages.live.MessageDispatcher;
import ycl.daltarex.pages.live.PipController;
import ycl.daltarex.pages.live.PlayerControls;
import ycl.daltarex.pages.live.flyingheart.FlyingHeartUnit;
import ycl.daltarex.pages.live.holder.GiftHolder;
import ycl.daltarex.pages.live.holder.MessageHolder;
import ycl.daltarex.pages.live.holder.ViewerHolder;
import app.daltarex.pages.live.message.ReplayMessenger;
import ycl.daltarex.pages.live.slide.TrainingSlideAnimator;
import ycl.daltarex.pages.live.slide.TrainingSlideView;
import ycl.daltarex.pages.live.widget.PollRecyclerView;
import ycl.daltarex.store.GiftCache;
import ycl.livecore.utility.LiveUtils;
import ycl.daltarex.controller.VideoControllerView;
import ycl.socket.MessageBus;
import app.socket.msg.BulletMessage;
import app.socket.msg.CaptionMessage;
import app.socket.msg.ChatMessage;
import app.socket.msg.GiftMessage;
import app.socket.msg.HostMessage;
import app.socket.msg.SystemMessage;

/**
 * Besides the callbacks inherited from AudienceFragment, it receives caption picker events and
 * extra media control events such as seeks and product changes. Most fields are view references
 * found in onActivityCreated and stay null until then, so methods reached before that point check
 * them for null.
 */
public class ReplayFragment extends AudienceFragment implements CaptionFragment.CaptionListener, VideoControllerView.ExtraControlListener {

    private View captionButton;
    private TrainingSlideAnimator slideAnimator;
    /**
     * Set true when the slide-out animation starts and false when the slide-in animation starts,
     * so it is true while the info panels are swiped away. Closing the poll list reads it to
     * decide whether infoPanelBottom comes back INVISIBLE or VISIBLE.
     */
    private boolean isInitialized;
    /**
     * The caption language chosen in onLanguageSelected; loadCaptions puts it as the middle path
     * segment of the caption file URL.
     */
    private String pendingUrl;
    private View chatWindow;
    private View quizButton;
    private View voteButton;
    private View smallViewPlayIcon;
    private View tryLookButton;
    private View likeButton;
    private View infoPanelTop;
    private View infoPanelBottom;
    private View replayContainer;
    private View closeContainer;
    private View newQuizHint;
    View surveyButton;
    private TextView likeCountText;
    private ReplayToolbar toolbarHolder;
    private TrainingSlideView trainingSlide;
    VideoControllerView mediaControls;
    private ReplayMessenger replayMessenger;
    private ReplayMenuHandler playerControlsHandler;
    private ReplayProgressStore progressStore;
    private LiveMessageOverlay freeTextGiftHolder;
    ProductPromotionBottomBarFragment productPromotionFragment;
    private LiveShoppingListFragment productListFragment;
    private AudienceProfileFragment audienceProfileFragment;
    private FlyingHeartUnit.ReplayParticleUnit flyingHeartHolder;
    /**
     * initReplayMessenger returns early while this is null, so the messenger is only built once
     * the offsets are present.
     */
    Model.JSONMap<Live.MessageOffset> messageOffsets;
    private PipController overlayController;
    private ImageView brandLogo;
    Model.JSONMap<Live.ReplayCaptionOffset> captionOffsets;
    Live.GetStaticLiveInfoResponse liveInfoResponse;
    Live.GetStaticLiveInfoResponse.ReplayProductMap replayProductMap;
    ProductPromotionCabinetFragment noticeView;
    /**
     * A TreeMap keeps the look entries sorted by key; the same map is handed to the messenger and,
     * for brand lives, to the media controls.
     */
    Map<Integer, Live.GetStaticLiveInfoResponse.LookInfo> lookSkuMap = new TreeMap<>();
    /**
     * Slide image URLs keyed by file id; a CHANGE_SLIDE host message looks up its fileId here.
     */
    LongSparseArray<String> slideUrls = new LongSparseArray<>();
    Live.GetStaticLiveInfoResponse.SlideMap slideMap;
    final Map<Integer, Live.GetStaticLiveInfoResponse.Slide> slideById = new TreeMap<>();

    private boolean isLiveVisible;
    private boolean isCompact;
    /**
     * Set by startWatching and consumed by the first state-3 callback in onStateChanged, so the
     * saved start position is applied once per start.
     */
    private boolean needsSeekStart;
    /**
     * Keeps the new-quiz hint from being scheduled more than once per fragment instance.
     */
    private boolean quizHintShown;
    /**
     * True between startWatching and pausePlayback; setupToolbar checks it so watching is not
     * started twice.
     */
    private boolean isStarted;

    /**
     * Target Y of the video area after the compact animation; computed once by computeSlideOffset
     * as a negative share of the screen height.
     */
    private float slideOffset;
    private float touchDownX, touchDownY;
    private float touchUpX, touchUpY;
    /**
     * Scale factor handed to PanelAnimator.animateScaleIn when entering compact mode.
     */
    private final float compactOffset = .4f;

    /**
     * Last position reported by a seek; restorePosition hands it to the media controls to reselect
     * the matching look.
     */
    private long savedPositionMs;
    /**
     * -1 means no position was saved, the same default ReplayProgressStore returns;
     * resolveStartPosition replaces it with a computed value.
     */
    private long startPositionMs = -1;
    /**
     * Wall-clock time from which the next heartbeat measures watch time; 0 means not watching,
     * which stops the heartbeat chain.
     */
    private long lastWatchStartMs;
    /**
     * Last state passed to onStateChanged; state 2 keeps loadCaptions from queueing captions and
     * is the only state in which updateControlsVisibility shows the extra controls.
     */
    private int playbackState;
    private int viewCount;
    /**
     * Likes sent from this device, shown added to serverLikeCount; reset to 0 whenever a new
     * messenger is built.
     */
    private int localLikeCount;
    private int serverLikeCount;

    /**
     * Returning true outside the floating window claims the gesture so the view keeps receiving
     * the rest of the event stream up to ACTION_UP, which handleTouchGesture needs to measure a
     * swipe. In the floating window the event passes on untouched.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (uiMode != UIMode.LIVE_FLOATING_WINDOW) {
                handleTouchGesture(v, event);
                return true;
            }

            return false;
        }
    };

    /**
     * Called by the messenger with the server like count for the current position. The label shows
     * the server count plus local likes and hides when the sum is 0; for example 10 from the
     * server and 2 local likes display formatCount(12).
     */
    private final Function<Long, Void> likeCountCallback = new Function<Long, Void>() {
        @Override
        public Void apply(Long positionHearts) {
            if (likeCountText != null) {
                serverLikeCount = positionHearts.intValue();
                likeCountText.setVisibility(serverLikeCount + localLikeCount == 0 ? View.GONE : View.VISIBLE);
                likeCountText.setText(LiveUtils.formatCount(Long.valueOf(serverLikeCount + localLikeCount)));
            }
            return null;
        }
    };

    private Animation slideOutAnimation;
    private Animation slideInAnimation;

    /**
     * Parsed caption lines filled by loadCaptions and cleared before each download; the same list
     * instance is given to the messenger when it is built.
     */
    private final List<CaptionMessage.CaptionTransformer> captionTransformers = new ArrayList<>();
    /**
     * Index of the caption line scrolled to the top of primaryTextView; reset to 0 for each new
     * caption and advanced two lines per step.
     */
    private int captionLine = 0;
    private final Runnable captionScroller = new Runnable() {
        @Override
        public void run() {
            if (primaryTextView == null) {
                return;
            }

            Layout layout = primaryTextView.getLayout();
            if (layout == null) {
                return;
            }
            final int scrollY = layout.getLineTop(captionLine);
            primaryTextView.scrollTo(0, scrollY);
            captionLine += 2;
            final int linNum = primaryTextView.getLineCount();
            if (linNum > captionLine) {
                PfCommon.postToMainThreadDelayed(this, 2000);
                Log.d("ReplayFragment", "multi-Line:" + captionLine + ", Max Line:" + linNum);
            } else {
                PfCommon.postToMainThreadDelayed(captionClearer, 10000);
            }
        }
    };

    /**
     * Posted only by captionScroller after the last page, so a caption is cleared 10 s after its
     * final lines appear.
     */
    private final Runnable captionClearer = new Runnable() {
        @Override
        public void run() {
            clearCaption();
        }
    };

    /**
     * All heartbeat timers go through this one handler so removeCallbacksAndMessages(null) cancels
     * every pending report at once.
     */
    private final Handler watchTimeHandler = new Handler();
    /**
     * Completed by resolveControlMode with the live info or an exception; loadLiveInfo and
     * loadTypeface wait on it. A Guava SettableFuture keeps only its first completion, so later
     * resolveControlMode calls do not change what they see.
     */
    private SettableFuture<Live.GetLiveInfoResponse> liveInfoFuture = SettableFuture.create();

    /**
     * Whether the player is shrunk for the product panel.
     */
    public boolean isCompactMode() {
        return isCompact;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view count comes from the fragment arguments; Bundle.getInt gives 0 when the key is
        // absent.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            viewCount = getArguments().getInt("ARG_VIEW_COUNT");
        }
    }

    @Override
    public void onDestroyView() {
        // The messenger's like callback is cleared before the views go, and clearCaption cancels
        // any caption runnables still queued on the main thread so they do not run against a
        // destroyed view.
        if (replayMessenger != null) {
            replayMessenger.setCallback(null);
        }

        clearLikeImages();
        clearCaption();

        super.onDestroyView();
    }

    @Override
    public void onFollowChanged(long userId, boolean followed) {
        if (toolbarHolder != null) {
            toolbarHolder.setFollowState(userId, followed);
        }

        if (audienceProfileFragment != null) {
            audienceProfileFragment.updateFollowState(userId, followed);
        }
    }

    /**
     * Closes one layer per call and returns true if it closed something: landscape is exited
     * first; otherwise auto-rotate is turned off and the poll list, the caption panel and then the
     * other overlays are tried in that order. A false result means nothing was open.
     */
    @Override
    public boolean isPictureInPicture() {
        if (overlayController != null) {
            if (overlayController.isLandscape()) {
                overlayController.exitLandscape();

                return true;
            } else {
                overlayController.disableAutoRotate();
            }
        }

        if (hidePollList()) {
            return true;
        }

        if (hideCaption()) {
            return true;
        }

        return dismissOverlays();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daltarex_fragment_live_replay, container, false);
    }

    @Override
    public boolean isLandscapeLocked() {
        // Reports the media controls' playing state; mediaControls is created in
        // onActivityCreated, so this expects the view to be set up.
        return mediaControls.isPlaying();
    }

    /**
     * Wiring order matters: productButton, freeTextHolder, trainingSlide and the other views must
     * be found before the slide animator and overlay controller builders capture them, and
     * mediaControls and livePlayer must exist before setupToolbar, whose startWatching uses both.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View root = getView();
        if (root == null) {
            return;
        }

        // The root and the chat list share one listener so a swipe or tap starting over the chat
        // is handled the same way.
        root.setOnTouchListener(touchListener);
        chatWindow = root.findViewById(R.id.chat_window);

        // Setup Caption view
        primaryTextView = (TextView) root.findViewById(R.id.daltarex_caption_text);
        captionButton = root.findViewById(R.id.live_caption);
        captionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCaption();
            }
        });

        if (chatWindow != null) {
            View chatRecycler = chatWindow.findViewById(R.id.chat_window_recycler);
            if (chatRecycler != null) {
                chatRecycler.setOnTouchListener(touchListener);
            }
        }

        // The fragment starts in fullscreen mode; touch handling and setUiMode depend on this
        // value.
        uiMode = UIMode.LIVE_FULLSCREEN;
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back, escape and menu return false so the host activity still handles them;
                // every other key goes to the media controls, for example space or media keys.
                if (keyCode != KeyEvent.KEYCODE_BACK
                        && keyCode != KeyEvent.KEYCODE_ESCAPE
                        && keyCode != KeyEvent.KEYCODE_MENU) {
                    return mediaControls.dispatchKeyEvent(event);
                }
                return false;
            }
        });
        // Stores the resume position per live id; see ReplayProgressStore.
        progressStore = new ReplayProgressStore(getActivity());
        pollRecyclerView = (PollRecyclerView) root.findViewById(R.id.pollingList);
        productButton = root.findViewById(R.id.skuPanelContainer);
        if (productButton != null) {
            productButton.setOnClickListener(productClickHandler);
        }

        productImageView = (ImageView) root.findViewById(R.id.skuThumbnail);
        infoPanelTop = root.findViewById(R.id.info_panel_top);
        infoPanelBottom = root.findViewById(R.id.info_panel_bottom);

        likeCountText = (TextView) root.findViewById(R.id.like_count);
        if (likeCountText != null) {
            // Hidden until the like callback or a local like produces a non-zero total.
            likeCountText.setVisibility(View.GONE);
        }

        tryLookButton = root.findViewById(R.id.live_try_look_btn);
        tryLookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTryLookDialog();
            }
        });

        quizButton = root.findViewById(R.id.live_quiz_btn);
        voteButton = root.findViewById(R.id.live_vote_btn);
        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Polls need a signed-in user; otherwise a login request tagged "live_poll" is
                // raised. The bottom panel is hidden while the poll list is open, and showPolls is
                // told whether the training slide is currently visible.
                if (DaltaRex.getAccount().getUserInfo() != null) {
                    if (infoPanelBottom != null) {
                        infoPanelBottom.setVisibility(View.INVISIBLE);
                    }

                    if (pollRecyclerView != null) {
                        pollRecyclerView.showPolls(trainingSlide != null && trainingSlide.getVisibility() == View.VISIBLE);
                        overlayController.trackVisibility(pollRecyclerView);
                    }
                } else {
                    actionCallback.requestLogin("live_poll");
                }
            }
        });

        likeButton = root.findViewById(R.id.like_btn);
        if (likeButton != null) {
            // Kept disabled until setLiveRoomInfo enables it for lives that are not brand lives.
            likeButton.setEnabled(false);
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A like counts only when the flying heart unit accepts it at the current
                    // second; the player position in ms is divided by 1000, so 83500 ms becomes
                    // 83. Only then is localLikeCount raised and the label refreshed with server
                    // plus local likes.
                    if (DaltaRex.getAccount().getUserInfo() != null) {
                        if (flyingHeartHolder != null && livePlayer != null
                                && livePlayer.createDebugHelper() != null
                                && flyingHeartHolder.emitAt(livePlayer.createDebugHelper().getCurrentPosition() / 1000)) {
                            if (likeCountText != null) {
                                localLikeCount++;
                                likeCountText.setVisibility(View.VISIBLE);
                                likeCountText.setText(LiveUtils.formatCount(Long.valueOf(serverLikeCount + localLikeCount)));
                            }
                        }
                    } else {
                        actionCallback.requestLogin("live_like");
                    }
                }
            });
        }

        // The controller is created here, then anchored to the media control container; this
        // fragment receives its extra control callbacks such as seeks and product changes.
        mediaControls = new VideoControllerView(getActivity());

        mediaControls.setAnchorView((ViewGroup) root.findViewById(R.id.daltarex_layout_video_media_control));
        mediaControls.setExtraMediaControlListener(this);

        AspectRatioFrameLayout videoFrame = (AspectRatioFrameLayout) root.findViewById(R.id.video_frame);
        // The player renders into the aspect-ratio frame centre-inside, draws replay_container as
        // its overlay and attaches the status view, which is shown only when the developer
        // preference is on.
        livePlayer = LivePlayer.create(getActivity(), videoFrame, this, false, null);
        livePlayer.setCropMode(LivePlayer.CropMode.CENTER_INSIDE_MODE);
        livePlayer.setOverlayView(root.findViewById(R.id.replay_container));
        livePlayer.attachControls(root.findViewById(R.id.status_view), DaltaRexPrefs.isDeveloperShowPlayerStatusView());
        // Player menu handling is anchored to controls_root and routes selections back through
        // onPlayerMenuItem.
        playerControlsHandler = new ReplayMenuHandler(getActivity(), root.findViewById(R.id.controls_root), livePlayer);
        smallViewPlayIcon = root.findViewById(R.id.small_view_play_icon);

        freeTextHolder = new LiveFreeTextViewHolder(getActivity(), root, null);
        surveyButton = root.findViewById(R.id.btn_take_survey);
        replayContainer = root.findViewById(R.id.replay_container);

        trainingSlide = (TrainingSlideView) root.findViewById(R.id.trainingSlide);
        closeContainer = root.findViewById(R.id.live_close_container);
        brandLogo = (ImageView) root.findViewById(R.id.brand_logo_replay);
        // Groups the views that move together when a training slide is shown or hidden: close
        // hint, survey button, slide, replay container, brand logo, product button and chat
        // holder.
        slideAnimator = new TrainingSlideAnimator.Builder()
                .setHintView(closeContainer)
                .setLeaveMsgView(surveyButton)
                .setBottomView(trainingSlide)
                .setImageView(replayContainer)
                .setDividerView(brandLogo)
                .setButtonView(productButton)
                .setHolder(freeTextHolder)
                .build();

        closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeClickListener.onCloseClicked(v);
            }
        });

        // Overlay for paid text, bullets, gifts and purchase pop-ups; tapping a viewer in it
        // toggles the audience profile.
        freeTextGiftHolder = new LiveMessageOverlay(root.findViewById(R.id.paid_text_container), new ViewerHolder.ViewerListener() {
            @Override
            public void onViewerClick(Live.Viewer viewer) {
                toggleAudienceProfile(viewer);
            }
        });

        // Both info panels run this one Animation instance. Since a view animation does not change
        // visibility, onAnimationEnd hides the panels so they stay gone after sliding out;
        // onAnimationStart records that they are swiped away.
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_right_out);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                setInfoPanelsVisible(false);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                isInitialized = true;
            }
        });

        // Slide-in makes the panels visible as soon as it starts, so they are drawn during the
        // animation, and clears the swiped-away flag.
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_right_in);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                isInitialized = false;
                setInfoPanelsVisible(true);
            }
        });

        // The overlay controller handles picture-in-picture of the training slide and landscape
        // switching. Entering it hides the slide's leave-message area and the slide animator;
        // leaving it closes the caption panel.
        overlayController = new PipController.PipBuilder()
                .setActivity(getActivity())
                .setToggleContainer(root.findViewById(R.id.replay_train_slide_fullscreen_btn))
                .setContentFrame(replayContainer)
                .setHintContainer(infoPanelBottom)
                .setTrainingSlideView(trainingSlide)
                .setTitleView(primaryTextView)
                .setPipCallback(new PipController.PipCallback() {
                    @Override
                    public void onEnterPip() {
                        trainingSlide.hideLeaveMsg();
                        slideAnimator.hide();
                    }

                    @Override
                    public void onExitPip() {
                        hideCaption();
                    }
                })
                .setParentView(root)
                .build();

        // Tracked views are shown or hidden by the overlay controller as its mode changes.
        overlayController.trackVisibility(root.findViewById(R.id.live_like_container), chatWindow);

        // Swipes and taps on the slide image are handled only in landscape; in portrait the slide
        // view keeps its own touch behaviour.
        trainingSlide.setImageViewOnTouchEvent(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (overlayController.isLandscape()) {
                    return handleTouchGesture(v, event);
                } else {
                    return false;
                }
            }
        });

        // Does nothing if the room info has not arrived yet; setLiveRoomInfo calls it again, and
        // the toolbarHolder guard lets only the first complete call run.
        setupToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-rotate is restored only in fullscreen, so a floating or product-list view does not
        // rotate.
        if (getUiMode() == UIMode.LIVE_FULLSCREEN) {
            overlayController.enableAutoRotate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means a process restart resumes near the last watched position.
        overlayController.disableAutoRotate();
        savePlaybackPosition();
    }

    /**
     * The first tap marks the dialog as shown before displaying it, so it appears at most once
     * even if cancelled; later taps go straight to onTryLook and the makeup camera. Without an
     * audience listener nothing happens.
     */
    private void showTryLookDialog() {
        if (audienceListener == null) {
            return;
        }

        if (DaltaRexPrefs.isEverPopTrylookDialogReplay()) {
            audienceListener.onTryLook();
            if (liveRoomListener != null) {
                liveRoomListener.openMakeupCamera(buildCameraIntent());
            }
        } else {
            DaltaRexPrefs.setEverPopTrylookDialogReplay(true);
            if (getActivity() != null) {
                new AlertDialog.StyledBuilder(getActivity())
                        .useNoTitleStyle()
                        .setNegativeButton(R.string.daltarex_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.daltarex_okay, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                audienceListener.onTryLook();
                                if (liveRoomListener != null) {
                                    liveRoomListener.openMakeupCamera(buildCameraIntent());
                                }
                            }
                        })
                        .setTitleRes(R.string.daltarex_try_look)
                        .show();
            }
        }
    }

    /**
     * ACTION_DOWN records the start point and ACTION_UP evaluates the gesture; other actions are
     * ignored. It always returns false, so the caller's own return value decides whether the event
     * is consumed.
     */
    private boolean handleTouchGesture(View view, MotionEvent event) {
        if (uiMode != UIMode.LIVE_FLOATING_WINDOW) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    return false;

                case MotionEvent.ACTION_UP:
                    break;

                default:
                    return false;
            }

            // The gesture is evaluated on up events.
            touchUpX = event.getX();
            touchUpY = event.getY();

            // Positive deltaX means the finger moved left. For a down at x=300 and up at x=200,
            // deltaX is 100.
            float deltaX = touchDownX - touchUpX;
            float deltaY = touchDownY - touchUpY;

            // Horizontal swipe if it moved more horizontally than vertically and more than 25 px.
            // A rightward swipe (deltaX < 0) slides visible panels out; a leftward swipe slides
            // hidden panels back in. Compact mode ignores swipes.
            if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > 25) {
                if (infoPanelTop != null && infoPanelBottom != null && !isCompact) {
                    if (deltaX < 0 && infoPanelBottom.getVisibility() == View.VISIBLE) {
                        // Both animations are cancelled first because the panels share them, so a
                        // new swipe does not overlap a running one.
                        slideOutAnimation.cancel();
                        slideInAnimation.cancel();
                        infoPanelBottom.startAnimation(slideOutAnimation);
                        infoPanelTop.startAnimation(slideOutAnimation);
                    } else if (deltaX > 0 && infoPanelBottom.getVisibility() != View.VISIBLE) {
                        slideOutAnimation.cancel();
                        slideInAnimation.cancel();
                        infoPanelBottom.startAnimation(slideInAnimation);
                        infoPanelTop.startAnimation(slideInAnimation);
                    }
                }
            } else if (Math.abs(deltaX) < 25 && Math.abs(deltaY) < 25) {
                // A tap closes the poll list first, then the caption panel, and only if neither
                // was open toggles the media controls.
                if (pollRecyclerView != null && pollRecyclerView.getVisibility() == View.VISIBLE) {
                    pollRecyclerView.hidePolls();
                    infoPanelBottom.setVisibility(isInitialized ? View.INVISIBLE : View.VISIBLE);
                    overlayController.untrackVisibility(pollRecyclerView);
                    return false;
                }

                if (hideCaption()) {
                    return false;
                }

                onPlayTapped();
            }
        }
        return false;
    }

    /**
     * Brand lives disable the like button. isLiveVisible is reset so the next foreground change
     * reports a fresh watch start. Live info is reloaded for the buttons, and the brand info and
     * typeface loads start only if they have not been loaded before.
     */
    @Override
    public void setLiveRoomInfo(LiveRoomInfo liveRoomInfo) {
        super.setLiveRoomInfo(liveRoomInfo);

        if (liveRoomInfo.live != null) {
            // Only the exact type "Brand" counts; a null type gives false because equals is called
            // on the literal.
            this.isBradLive = "Brand".equals(liveRoomInfo.live.type);
        }

        if (likeButton != null) {
            likeButton.setEnabled(!isBradLive);
        }

        this.liveRoomInfo = liveRoomInfo;
        isLiveVisible = false;
        resolveControlMode(liveRoomInfo);

        if (!hasLoadedBrandInfo.get()) {
            loadLiveInfo(liveInfoFuture);
            loadTypeface(liveInfoFuture);
        }

        setupToolbar();
    }

    /**
     * Loads the live info and updates the survey, poll and quiz buttons.
     *
     * @param liveRoomInfo {@link LiveRoomInfo} to query data from.
     */
    private void resolveControlMode(LiveRoomInfo liveRoomInfo) {
        // On success the survey button shows only when a survey exists and is not done, the shared
        // future completes, and the poll, vote count and quiz views update before the vote and
        // quiz buttons are tracked by the overlay controller. On failure the future fails with the
        // error code in its message.
        if (liveRoomInfo == null) {
            return;
        }
        NetworkLive.getLiveInfo(liveRoomInfo.live.liveId.longValue())
                .then(new PromisedTask.ResultCallback<Live.GetLiveInfoResponse>() {
                    @Override
                    protected void onDone(Live.GetLiveInfoResponse response) {
                        pollAvailable = response.hasSurvey && !response.doneSurvey;

                        surveyButton.setVisibility(pollAvailable ? View.VISIBLE : View.GONE);
                        liveInfoFuture.set(response);
                        updatePolls(response);

                        updateVoteCount(voteButton, response.polls);
                        onLiveInfoBound(quizButton, response);
                        overlayController.trackVisibility(voteButton);
                        overlayController.trackVisibility(quizButton);
                    }

                    @Override
                    protected void onError(int errorCode) {
                        super.onError(errorCode);
                        liveInfoFuture.setException(new RuntimeException("error code:" + errorCode));
                    }
                });
    }

    @Override
    protected void onLiveInfoBound(final View quizButton, final Live.GetLiveInfoResponse response) {
        if (response == null) {
            return;
        }

        final Live.Quiz quiz = response.quiz;
        if (quizButton == null || quiz == null || quiz.hasQuiz == null || !quiz.hasQuiz) {
            return;
        }

        if (!quizButton.hasOnClickListeners()) {
            quizButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideQuizHint();
                    // The quiz page URL gets the live id, user id, app tag, source "replay",
                    // device locale and a preview flag as form fields, then opens through the
                    // audience listener.
                    HttpRequest request = new HttpRequest(response.quizUrl);
                    request.addFormField("liveId", liveRoomInfo.live.liveId);
                    request.addFormField("userId", DaltaRex.getAccount().getUserId());
                    request.addFormField("ap", "YMK");
                    request.addFormField("src", "replay");
                    request.addFormField("deviceLocale", Locales.getDefaultLocaleTag());
                    request.addFormField("isPreview", "false");

                    if (audienceListener != null) {
                        audienceListener.openUrl(request.buildUrl());
                    }
                }
            });
        }

        // Each of the three known timings shows the button. "BeforeExpired" also shows the count
        // badge while the quiz is not done and not expired, with a null doneQuiz hiding it. Any
        // other timing leaves the button as it was.
        if ("BeforeExpired".equals(quiz.quizTiming)) {
            if (quiz.doneQuiz != null && !quiz.doneQuiz && !LiveUtils.isQuizExpired(quiz)) {
                quizButton.findViewById(R.id.live_quiz_count).setVisibility(View.VISIBLE);
                if (!quizHintShown) {
                    showQuizHintWhenLaidOut(quizButton);
                    quizHintShown = true;
                }
            } else {
                quizButton.findViewById(R.id.live_quiz_count).setVisibility(View.GONE);
            }
            quizButton.setVisibility(View.VISIBLE);
        } else if ("AfterSession".equals(quiz.quizTiming)) {
            quizButton.findViewById(R.id.live_quiz_count).setVisibility(View.GONE);
            quizButton.setVisibility(View.VISIBLE);
        } else if ("TrainerControl".equals(quiz.quizTiming)) {
            quizButton.findViewById(R.id.live_quiz_count).setVisibility(View.GONE);
            quizButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideQuizHint() {
        if (newQuizHint != null) {
            newQuizHint.setVisibility(View.GONE);
        }
    }

    /**
     * The hint is placed from the button's on-screen rect, which is only valid after layout, so it
     * waits for a layout pass. In landscape the listener stays registered and the hint appears
     * after the next portrait layout.
     */
    private void showQuizHintWhenLaidOut(final View quizButton) {
        quizButton.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (overlayController.isLandscape()) {
                            return;
                        }

                        quizButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        showQuizHint(quizButton);
                    }
                });
    }

    /**
     * The hint view is found and positioned on first use only; later calls just show it. Its
     * margins are the quiz button's left minus t20dp and top minus t63dp, so with the button at
     * (900, 1500) and those sizes at 60 and 189 px the hint sits at (840, 1311).
     */
    private void showQuizHint(View quizButton) {
        RelativeLayout root = (RelativeLayout) getView();
        if (root == null) {
            return;
        }
        if (newQuizHint == null) {
            newQuizHint = root.findViewById(R.id.new_quiz_hint);
            Rect anchor = new Rect();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            quizButton.getGlobalVisibleRect(anchor);
            lp.setMargins(anchor.left - DisplayUtils.getDimensionPixelSize(R.dimen.t20dp),
                    anchor.top - DisplayUtils.getDimensionPixelSize(R.dimen.t63dp),
                    0,
                    0);

            newQuizHint.setLayoutParams(lp);
        }

        newQuizHint.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // For this request code the live info is queried again, refreshing the survey, poll and
        // quiz state. Other results are ignored.
        if (requestCode == 48180 && liveRoomInfo != null) {
            resolveControlMode(liveRoomInfo);
        }
    }

    /**
     * Creates the toolbar once the room info and the activity are available, then loads the replay data.
     */
    private void setupToolbar() {
        // Runs once: it needs the room info and the activity, and skips if a toolbar exists. The
        // toolbar is shown in replay state with the view count, then static info loads, the
        // compact offset is computed and watching starts unless already started.
        Activity activity = getActivity();
        if (liveRoomInfo == null || toolbarHolder != null || activity == null) {
            return;
        }

        toolbarHolder = new ReplayToolbar(activity, activity.findViewById(R.id.live_top_toolbar), null, liveRoomInfo, "");
        toolbarHolder.setReplayState(true, viewCount);

        loadStaticInfo();
        computeSlideOffset();
        if (!isStarted) {
            startWatching();
        }
    }

    /**
     * Closes the product bar only when it is visible, leaving compact mode first; returns whether
     * it closed it so dismissOverlays can stop there.
     */
    private boolean hideProductPromotionBar() {
        if (LiveUtils.isActivityAlive(getActivity())) {
            View root = getActivity().findViewById(rootId);
            if (root != null && root.findViewById(R.id.product_promotion_bottom_bar_root) != null && root.findViewById(R.id.product_promotion_bottom_bar_root).getVisibility() == View.VISIBLE) {
                exitCompactMode();
                root.findViewById(R.id.product_promotion_bottom_bar_root).setVisibility(View.GONE);
                return true;
            }
        }

        return false;
    }

    private View getAudienceProfileView() {
        return LiveUtils.isActivityAlive(getActivity()) ? getActivity().findViewById(R.id.audience_profile_container) : null;
    }

    /**
     * Toggling with a null viewer closes the open profile; the popup mask is also hidden. Returns
     * true only when the profile was visible.
     */
    final boolean hideAudienceProfile() {
        if (LiveUtils.isActivityAlive(getActivity())) {
            View root = getActivity().findViewById(rootId);
            final View audienceProfileView = getAudienceProfileView();
            if (audienceProfileView != null && audienceProfileView.getVisibility() == View.VISIBLE) {
                toggleAudienceProfile(null);
                if (root.findViewById(R.id.audience_profile_popup_mask) != null) {
                    root.findViewById(R.id.audience_profile_popup_mask).setVisibility(View.GONE);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Media controls and the product bar are closed first. A null viewer slides the profile down
     * when the hangup filter passes. Otherwise the profile fragment is created on first use; a
     * hidden profile slides up with a mask that dismisses overlays on tap, and a visible one
     * slides down and is hidden.
     */
    private void toggleAudienceProfile(Live.Viewer viewer) {
        mediaControls.hide(false);
        hideProductPromotionBar();

        Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_down);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        final View audienceProfileView = getAudienceProfileView();
        if (viewer == null && HangupFilters.forActivity(getActivity()).pass() && audienceProfileView != null) {
            audienceProfileView.startAnimation(slideDown);
            audienceProfileView.setVisibility(View.INVISIBLE);
        } else {
            if (audienceProfileFragment == null) {
                audienceProfileFragment = new AudienceProfileFragment();
                getChildFragmentManager().beginTransaction().replace(R.id.audience_profile_container, audienceProfileFragment).commit();

                final Bundle bundle = new Bundle();
                // The viewer travels to the new fragment as its string form; an empty string
                // stands for no viewer.
                bundle.putString("BaseLiveFragment_KEY_LIVE_AUDIENCE_INFO", viewer != null ? viewer.toString() : "");
                audienceProfileFragment.setArguments(bundle);
            }

            if (audienceProfileView != null && LiveUtils.isActivityAlive(getActivity())) {
                View root = getActivity().findViewById(rootId);
                if (audienceProfileView.getVisibility() != View.VISIBLE) {
                    audienceProfileView.startAnimation(slideUp);
                    audienceProfileView.setVisibility(View.VISIBLE);
                    root.findViewById(R.id.audience_profile_popup_mask).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.audience_profile_popup_mask).setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            dismissOverlays();
                        }
                    });

                    final Bundle bundle = new Bundle();
                    bundle.putString("BaseLiveFragment_KEY_LIVE_AUDIENCE_INFO", viewer != null ? viewer.toString() : "");
                    // A fragment that is already added is rebound directly; otherwise the viewer
                    // goes through its arguments.
                    if (audienceProfileFragment.isAdded()) {
                        audienceProfileFragment.bindViewer(viewer);
                    } else {
                        audienceProfileFragment.setArguments(bundle);
                    }
                } else {
                    audienceProfileView.startAnimation(slideDown);
                    audienceProfileView.setVisibility(View.GONE);
                    root.findViewById(R.id.audience_profile_popup_mask).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The short-circuit OR closes at most one layer per call, in this order: product bar, audience
     * profile, player menu, caption panel, poll list. It returns false only when none was open.
     */
    final boolean dismissOverlays() {
        return hideProductPromotionBar()
                || hideAudienceProfile()
                || dismissPlayerMenu()
                || hideCaption()
                || hidePollList();
    }

    /**
     * Besides hiding the list, the bottom panel comes back INVISIBLE if the panels were swiped
     * away and VISIBLE otherwise, matching its state before the polls opened.
     */
    protected boolean hidePollList() {
        if (pollRecyclerView != null && pollRecyclerView.getVisibility() == View.VISIBLE) {
            pollRecyclerView.hidePolls();
            overlayController.untrackVisibility(pollRecyclerView);

            if (infoPanelBottom != null) {
                infoPanelBottom.setVisibility(isInitialized ? View.INVISIBLE : View.VISIBLE);
            }

            return true;
        }

        return false;
    }

    /**
     * Closes the media controls if they are showing and reports whether it did.
     */
    private boolean dismissPlayerMenu() {
        if (mediaControls.isShowing()) {
            mediaControls.hide(false);
            return true;
        }

        return false;
    }

    /**
     * Only a visible caption picker is closed, through toggleCaption so the slide-down animation
     * and text restore run.
     */
    private boolean hideCaption() {
        if (getCaptionView() != null && getCaptionView().getVisibility() == View.VISIBLE) {
            toggleCaption();
            return true;
        }
        return false;
    }

    /**
     * INVISIBLE rather than GONE keeps the panels' space in the layout.
     */
    private void setInfoPanelsVisible(boolean visible) {
        if (infoPanelBottom != null) {
            infoPanelBottom.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (infoPanelTop != null) {
            infoPanelTop.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shrinks the video for the product panel: the flag is set, info panels hidden and the toolbar
     * switched to COMPACT before the scale animation. The root turns black when the animation
     * starts and the video area moves to slideOffset when it ends. Requires toolbarHolder to
     * exist.
     */
    private void enterCompactMode() {
        final Activity activity = getActivity();
        if (!LiveUtils.isActivityAlive(activity)) {
            return;
        }

        isCompact = true;
        setInfoPanelsVisible(false);
        toolbarHolder.setMode(LiveTopToolbarViewHolder.Mode.COMPACT);
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                activity.findViewById(rootId).setBackgroundColor(DisplayUtils.getColor(R.color.daltarex_color_black));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                activity.findViewById(R.id.video_area).setY(slideOffset);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        PanelAnimator.animateScaleIn(activity.findViewById(R.id.video_area), compactOffset, listener);
    }

    /**
     * A no-op unless compact mode is active, so callers may call it freely. The root goes
     * transparent as the slide-back animation starts.
     */
    final void exitCompactMode() {
        final Activity activity = getActivity();
        if (!LiveUtils.isActivityAlive(activity)) {
            return;
        }

        if (!isCompact) {
            return;
        }

        isCompact = false;
        setInfoPanelsVisible(true);
        toolbarHolder.setMode(LiveTopToolbarViewHolder.Mode.LIVE_AUDIENCE);

        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                activity.findViewById(rootId).setBackgroundColor(DisplayUtils.getColor(R.color.daltarex_color_transparent));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        PanelAnimator.animateSlideIn(activity.findViewById(R.id.video_area), listener);
    }

    /**
     * Computed only while slideOffset is still 0: 30% of the screen height upward, so a 1920 px
     * tall display gives -576.
     */
    private void computeSlideOffset() {
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            if (slideOffset == 0) {
                slideOffset = -size.y * 0.3f;
            }
        }
    }

    /**
     * Three cases: the first call creates and adds the promotion fragment and reports the show; a
     * visible bar leaves compact mode and hides; a hidden bar becomes visible and reports the show
     * again.
     */
    final void toggleProductBar() {
        if (getActivity() == null) {
            return;
        }
        if (productPromotionFragment == null) {
            setupMenuItemsHolder();
            productPromotionFragment.reportShowEvents();
        } else if (getActivity().findViewById(R.id.product_promotion_bottom_bar_root).getVisibility() == View.VISIBLE) {
            exitCompactMode();
            getActivity().findViewById(R.id.product_promotion_bottom_bar_root).setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.product_promotion_bottom_bar_root).setVisibility(View.VISIBLE);
            productPromotionFragment.reportShowEvents();
        }
    }

    /**
     * Enters compact mode and sizes the bottom container to 60% of the screen height plus t45dp,
     * so on a 1920 px screen it is 1152 px plus that dimension. The list fragment is added with
     * the shop and room info. productPromotionFragment is assigned so toggleProductPromotion takes
     * its show and hide branches afterwards.
     */
    private void setupProductPromotion(Live.GetStaticLiveInfoResponse liveInfo) {
        if (getActivity() == null) {
            return;
        }

        enterCompactMode();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ((getResources().getDisplayMetrics().heightPixels * 0.6f
        ) + getResources().getDimensionPixelSize(R.dimen.t45dp)));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        getActivity().findViewById(R.id.product_promotion_bottom_bar_container).setLayoutParams(params);

        productPromotionFragment = new ProductPromotionBottomBarFragment();
        productListFragment = new LiveShoppingListFragment();
        getChildFragmentManager().beginTransaction().add(R.id.product_promotion_bottom_bar_container, productListFragment).commit();

        Bundle bundle = new Bundle();
        bundle.putString("BaseLiveFragment_KEY_LIVE_SHOP_INFO", liveInfo.toString());
        bundle.putString("BaseLiveFragment_KEY_LIVE_ROOM_INFO", liveRoomInfo.toString());
        productListFragment.setArguments(bundle);
        productListFragment.setOnProductClickListener(new BaseProductFragment.OnProductClickListener() {
            @Override
            public void onProductActionClick(View itemView, QueryProductByLookResponse product, BaseProductFragment.OnProductClickListener.ActionType actionType) {
                if (product == null) {
                    return;
                }

                switch (actionType) {
                    case POST:
                        setRoomMode("Broadcast_Room_List");
                        productClickListener.onProductClicked(itemView, product.toString(), "Broadcast_Room_List");
                        break;
                    case BUY_NOW:
                        productClickListener.onProductClicked(itemView, product.toString(), "Broadcast_Room_List_Buy_Now");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onProductSelected(QueryProductByLookResponse product) {
                if (liveRoomListener != null) {
                    liveRoomListener.openMakeupCamera(buildProductIntent(product));
                }

                setUiMode(UIMode.LIVE_FLOATING_WINDOW);
                setRoomMode("Broadcast_Room_List");
            }
        });

        // If the media controls have a current product, a synthetic host CHANGE_PRODUCT message
        // with that id is handed to the list so it starts from the product currently on screen.
        final String lookId = mediaControls.getCurrentProduct();
        if (!TextUtils.isEmpty(lookId)) {
            Live.GetStaticLiveInfoResponse.HistoryMsg historyMsg = new Live.GetStaticLiveInfoResponse.HistoryMsg();
            historyMsg.type = "host";
            historyMsg.data = new Live.GetStaticLiveInfoResponse.MsgData();
            historyMsg.data.action = MessageDispatcher.HostMessageAction.CHANGE_PRODUCT.getAction();
            historyMsg.data.info = new HostMessage.Info();
            historyMsg.data.info.productId = lookId;

            productListFragment.setHistoryMsg(historyMsg);
        }
    }

    /**
     * One overlay is dismissed first. Then the panel is built on first use, hidden with compact
     * mode left if visible, or, if hidden, focused on the current product and shown again in
     * compact mode.
     */
    private void toggleProductPromotion(Live.GetStaticLiveInfoResponse liveInfo) {
        if (getActivity() == null) {
            return;
        }

        dismissOverlays();

        if (productPromotionFragment == null) {
            setupProductPromotion(liveInfo);
        } else if (getActivity().findViewById(R.id.product_promotion_bottom_bar_root).getVisibility() == View.VISIBLE) {
            exitCompactMode();
            getActivity().findViewById(R.id.product_promotion_bottom_bar_root).setVisibility(View.GONE);
        } else {
            final String lookId = mediaControls.getCurrentProduct();
            if (!TextUtils.isEmpty(lookId)) {
                productListFragment.setFocusProductId(lookId);
            }
            enterCompactMode();
            getActivity().findViewById(R.id.product_promotion_bottom_bar_root).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is shown without a logo URL. Any failure, including a missing fragment view through
     * requireNonNull, is swallowed so the replay continues without a logo.
     */
    private void showBrandLogo(Live.GetStaticLiveInfoResponse response) {
        if (response == null || TextUtils.isEmpty(response.brandLogo)) {
            return;
        }

        try {
            ImageView adView = (ImageView) Objects.requireNonNull(getView()).findViewById(R.id.brand_logo_replay);
            adView.setImageURI(Uri.parse(response.brandLogo));
            adView.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
        }
    }

    /**
     * The response is kept because initReplayMessenger reads its downloadUrl. Without an error
     * callback a failed load leaves the messenger unbuilt.
     */
    private void loadStaticInfo() {
        NetworkLive.getStaticLiveInfo(liveRoomInfo.live.liveId).then(new PromisedTask.ResultCallback<Live.GetStaticLiveInfoResponse>() {
            @Override
            protected void onDone(Live.GetStaticLiveInfoResponse response) {
                liveInfoResponse = response;
                showBrandLogo(response);
                initReplayMessenger();
            }
        });
    }

    /**
     * Downloads the caption file for the chosen language, whose URL joins captionDownloadUrl,
     * pendingUrl and replayFileName with File.separator. Each body line is parsed as one JSON
     * caption and lines that fail to parse are skipped.
     */
    final void loadCaptions() {
        if (speechCaption == null) {
            return;
        }

        captionTransformers.clear();
        String url = speechCaption.captionDownloadUrl + File.separator + pendingUrl + File.separator + speechCaption.replayFileName;
        HttpRequest request = new HttpRequest(url);
        request.setAsync(true);
        NetTask.getNoRetry().execute(request).then(new PromisedTask.ResultCallback<NetTask.NetTaskResponse>() {

            @Override
            protected void onDone(NetTask.NetTaskResponse result) {
                if (result.body != null) {
                    BufferedReader reader = new BufferedReader(new StringReader(result.body));
                    int position = 0;
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            CaptionMessage.CaptionTransformer caption = Model.fromJson(CaptionMessage.CaptionTransformer.class, line);
                            if (caption != null) {
                                captionTransformers.add(caption);
                            }
                        }
                    } catch (IOException ignore) {
                        // no op
                    } finally {
                        // The finally block hands whatever was parsed to the messenger, even after
                        // a read error, then drops queued captions and requeues them from the
                        // current position, or 0 without a position. In state 2 nothing is queued.
                        if (replayMessenger != null && livePlayer != null && playbackState != 2) {
                            replayMessenger.setCaptions(captionTransformers);
                            replayMessenger.removeCaptionMessages();
                            if (livePlayer != null && livePlayer.createDebugHelper() != null) {
                                position = livePlayer.createDebugHelper().getCurrentPosition();
                            }
                            replayMessenger.queueCaptionMessages(position);
                        }
                    }
                }
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
            }
        });
    }

    @Override
    public void onLanguageSelected(String language) {
        // The language is kept for the caption URL and isHostOnline turns on caption text;
        // captions download now only if the messenger exists.
        pendingUrl = language;
        isHostOnline = true;
        if (replayMessenger != null) {
            loadCaptions();
        }
    }

    @Override
    public void onNoCaptionSelected() {
        // With isHostOnline false, closing the caption picker no longer shows primaryTextView
        // again.
        isHostOnline = false;
    }

    @Override
    public void onCaptionClose() {
        hideCaption();
    }

    private View getCaptionView() {
        return LiveUtils.isActivityAlive(getActivity()) ? getActivity().findViewById(R.id.caption_fragment) : null;
    }

    /**
     * Opening slides the picker up and, when captions are on, hides the on-video caption text once
     * the animation ends; closing slides it down and shows the text again. Picker and caption text
     * therefore alternate.
     */
    private void toggleCaption() {
        final View captionView = getCaptionView();
        if (captionView == null) {
            return;
        }
        if (captionView.getVisibility() != View.VISIBLE) {
            Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_up);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (speechCaption != null && primaryTextView != null && isHostOnline) {
                        primaryTextView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            captionView.setVisibility(View.VISIBLE);
            captionView.startAnimation(slideUp);
        } else {
            Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_down);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (speechCaption != null && primaryTextView != null && isHostOnline) {
                        primaryTextView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            captionView.startAnimation(slideDown);
            captionView.setVisibility(View.INVISIBLE);
        }
    }

    final void initReplayMessenger() {
        // Builds the messenger once, and only when the offsets are present and the player is
        // prepared; loadStaticInfo calls it, so liveInfoResponse is set by then. The messenger
        // starts at the saved position or 0, follows the player helper and feeds every handler
        // registered below.
        if (replayMessenger != null || messageOffsets == null || !livePlayer.isPrepared()) {
            return;
        }
        localLikeCount = 0;
        replayMessenger = new ReplayMessenger.Builder()
                .setLiveId(liveRoomInfo.live.liveId)
                .setMessageOffsets(messageOffsets)
                .setSlides(slideById)
                .setLooks(lookSkuMap)
                .setBaseUri(liveInfoResponse.downloadUrl)
                .setCaptionOffsets(captionOffsets)
                .setCaptions(captionTransformers)
                .setPosition(startPositionMs != -1 ? (int) startPositionMs : 0)
                .build();

        replayMessenger.setPlayer(livePlayer.createDebugHelper());

        // The flying heart unit draws hearts from the messenger, and the overlay controller
        // receives it as well.
        flyingHeartHolder = new FlyingHeartUnit.ReplayParticleUnit(getActivity(), replayMessenger);
        overlayController.setFlyingHeart(flyingHeartHolder);

        registerHostMessageHandler();
        registerProductPurchaseHandler();
        registerFreeTextHandler();
        registerLikeHandler();
        registerGiftHandler();
        registerCaptionHandler();

        // The like callback is attached after the handlers are registered.
        replayMessenger.setCallback(likeCountCallback);
        replayMessenger.setPosition(Defaults.orZero(liveRoomInfo.live.totalHearts));
    }

    private void registerHostMessageHandler() {
        // Set a listener to receive HostMessage and show individual pieces on screen
        replayMessenger.subscribe(HostMessage.class, new MessageBus.MessageListener<HostMessage>() {
            @Override
            public void onMessage(MessageBus messageBus, HostMessage hostMessage) {
                if (hostMessage == null || hostMessage.info == null) {
                    return;
                }

                // Host messages with other actions are ignored. CHANGE_SLIDE with a null or -1
                // fileId deactivates the slide overlay and hides the slide animator if
                // deactivation returns false.
                switch (MessageDispatcher.HostMessageAction.fromAction(hostMessage.action)) {
                    case CHANGE_SLIDE:
                        if (hostMessage.info.fileId == null || hostMessage.info.fileId == -1) {
                            if (!overlayController.deactivate()) {
                                slideAnimator.hide();
                            }
                            return;
                        }

                        // The overlay is activated before the slide loads; the animator is shown
                        // only when loading emits a value other than -1 and the replay is not
                        // floating. Load errors are ignored.
                        overlayController.activate();
                        trainingSlide.loadSlide(slideUrls.get(hostMessage.info.fileId))
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) throws Exception {
                                        if (integer != -1 && UIMode.LIVE_FLOATING_WINDOW != uiMode) {
                                            slideAnimator.show();
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                    }
                                });
                        break;

                    case CHANGE_LOOK:
                        // The look and makeup always update. In the YMK flavour, brand lives hide
                        // the try-look button, update the product image, reopen the camera if
                        // mirrored and reselect the look at the saved position; other lives show
                        // try-look only when the look is not the original SKU.
                        setLookInfo(hostMessage.info);
                        updateMakeup(hostMessage.info);
                        if (PackageUtils.isYmkFlavor()) {
                            if (isBradLive) {
                                tryLookButton.setVisibility(View.GONE);
                                updateProductImage(hostMessage.info);
                                if (isMirrored && liveRoomListener != null) {
                                    liveRoomListener.openMakeupCamera(buildCameraIntent());
                                }
                                restorePosition();
                            } else {
                                boolean showTryLookButton = !isOriginalSku(lookGuid);
                                tryLookButton.setVisibility(showTryLookButton ? View.VISIBLE : View.GONE);
                                Log.d("Message Try Look: show(" + showTryLookButton + "), guid(" + lookGuid + "), url(" + downloadUrl + ")");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void registerProductPurchaseHandler() {
        replayMessenger.subscribe(SystemMessage.class, new MessageBus.MessageListener<SystemMessage>() {
            @Override
            public void onMessage(MessageBus messageBus, SystemMessage systemMessage) {
                // Only "productPurchase" has an effect: a pop-up with the pluralised buyer count.
                // Nothing shows once the fragment has left its activity.
                if (getActivity() != null) {
                    String action = systemMessage.action;
                    switch (action) {
                        case "productPurchase":
                            freeTextGiftHolder.showPopUp(DisplayUtils.getQuantityString(R.plurals.daltarex_buying_item, systemMessage.userBuyCount, systemMessage.userBuyCount));
                            break;
                    }
                }
            }
        });
    }

    private void registerFreeTextHandler() {
        // Show free text
        replayMessenger.subscribe(ChatMessage.class, new MessageBus.MessageListener<ChatMessage>() {
            @Override
            public void onMessage(MessageBus messageBus, ChatMessage chatMessage) {
                // Without an English translation the message is added as is; with one, the
                // translation is normalised, the holder widens for it and the message carries both
                // the source language and the translation.
                if (chatMessage.dst_lang == null || StringUtils2.isEmpty(chatMessage.dst_lang.en)) {
                    freeTextHolder.addMessage(new LiveFreeTextViewHolder.TextMessage(
                            chatMessage.userId, chatMessage.name, chatMessage.text, chatMessage.msgtype, chatMessage.avname));
                } else {
                    String translation = StringUtils2.normalize(chatMessage.dst_lang.en);
                    freeTextHolder.expandForTranslation();
                    freeTextHolder.addMessage(new LiveFreeTextViewHolder.TextMessage(chatMessage.userId, chatMessage.name,
                            chatMessage.text, chatMessage.msgtype, chatMessage.avname, chatMessage.src_lang, translation));
                }
            }
        });
    }

    private void registerLikeHandler() {
        // Show bullet messages
        replayMessenger.subscribe(BulletMessage.class, new MessageBus.MessageListener<BulletMessage>() {
            @Override
            public void onMessage(MessageBus messageBus, BulletMessage bulletMessage) {
                // Bullets are queued on the paid text overlay.
                freeTextGiftHolder.enqueueBullet(new MessageHolder.MessageData.MessageBuilder(Long.valueOf(bulletMessage.userId), bulletMessage.name, bulletMessage.avname)
                        .setText(bulletMessage.text).build());
            }
        });
    }

    private void registerGiftHandler() {
        // Animate gifts
        replayMessenger.subscribe(GiftMessage.class, new MessageBus.MessageListener<GiftMessage>() {
            @Override
            public void onMessage(MessageBus messageBus, GiftMessage giftMessage) {
                showGiftAnimation(giftMessage);
            }
        });
    }

    private void clearCaption() {
        // Both caption runnables are cancelled so a page step or clear left over from an earlier
        // caption cannot act on new text.
        PfCommon.removeFromMainThread(captionScroller);
        PfCommon.removeFromMainThread(captionClearer);
        if (primaryTextView != null) {
            primaryTextView.setText("");
        }
    }

    private void registerCaptionHandler() {
        // Show Captions
        replayMessenger.subscribe(CaptionMessage.class, new MessageBus.MessageListener<CaptionMessage>() {
            @Override
            public void onMessage(MessageBus messageBus, CaptionMessage captionMessage) {
                // A caption without text is skipped and leaves the current one in place.
                if (captionMessage.text == null) {
                    return;
                }
                clearCaption();

                final String captionText;
                // The caption arrives as HTML and is shown as plain text; API 24 and later need
                // the mode argument, older versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    captionText = Html.fromHtml(captionMessage.text, Html.FROM_HTML_MODE_LEGACY).toString();
                } else {
                    captionText = Html.fromHtml(captionMessage.text).toString();
                }

                Log.d("ReplayFragment", "Caption: " + captionText);
                primaryTextView.setText(captionText);
                // Scrolling is reset to the first line and paging starts at once.
                captionLine = 0;
                primaryTextView.scrollTo(0, 0);
                PfCommon.postToMainThread(captionScroller);
            }
        });
    }

    private void showGiftAnimation(final GiftMessage gift) {
        // An unparseable user id becomes 0 rather than dropping the gift.
        long parsedUserId = 0L;
        try {
            parsedUserId = Long.valueOf(gift.userId);
        } catch (Throwable t) {
        }
        final long userId = parsedUserId;
        Gift.GiftItem giftItem = GiftCache.getInstance().getGift(Integer.valueOf(gift.giftId));
        // On a cache miss all gifts are fetched and the lookup retried; a gift still unknown, or a
        // failed fetch, is dropped without showing anything.
        if (giftItem == null) {
            FutureUtils.attach(GiftCache.getInstance().fetchAllGifts(), new FutureCallback<List<Gift.GiftItem>>() {
                @Override
                public void onSuccess(List<Gift.GiftItem> gifts) {
                    onGiftsLoaded(gifts);
                }

                public void onGiftsLoaded(List<Gift.GiftItem> gifts) {
                    Gift.GiftItem giftItem = GiftCache.getInstance().getGift(Integer.valueOf(gift.giftId));
                    if (giftItem == null) {
                        return;
                    }
                    freeTextGiftHolder.enqueueGift(new GiftHolder.Gift.GiftBuilder(userId, gift.name, gift.avname)
                            .setName(giftItem.singularName)
                            .setImageUrl((giftItem.images != null) ? giftItem.images.send : null)
                            .setCount((int) gift.amount)
                            .setBackground(DisplayUtils.getDrawable(R.drawable.daltarex_pop_up_rounded_black_background))
                            .build());
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
        } else {
            freeTextGiftHolder.enqueueGift(new GiftHolder.Gift.GiftBuilder(userId, gift.name, gift.avname)
                    .setName(giftItem.singularName)
                    .setImageUrl((giftItem.images != null) ? giftItem.images.send : null)
                    .setCount((int) gift.amount)
                    .setBackground(DisplayUtils.getDrawable(R.drawable.daltarex_pop_up_rounded_black_background))
                    .build());
        }
    }

    /**
     * Creates and adds the promotion bar fragment with the room info as its arguments.
     */
    final void setupMenuItemsHolder() {
        productPromotionFragment = new ProductPromotionBottomBarFragment();
        getChildFragmentManager().beginTransaction().add(R.id.product_promotion_bottom_bar_container, productPromotionFragment).commit();

        Bundle bundle = new Bundle();
        bundle.putString("BaseLiveFragment_KEY_LIVE_ROOM_INFO", liveRoomInfo.toString());
        productPromotionFragment.setArguments(bundle);
    }

    private void setupMenuItems() {
        // The three flags tell the menu which text tracks the player has.
        playerControlsHandler.setTracks(livePlayer.hasTextTrack(2), livePlayer.hasTextTrack(1), livePlayer.hasTextTrack(3));
    }

    private boolean onPlayerMenuItem(MenuItem item, int trackType) {
        // Only group 1 items are handled, and the track index is the item id minus 2, so item id 5
        // selects index 3. Other items fall through with false.
        if (livePlayer != null && item.getGroupId() == 1) {
            livePlayer.onPlaybackInfo(trackType, item.getItemId() - 2);
            return true;
        }
        return false;
    }

    /**
     * Toggles the media controls, or dismisses the overlays while in compact mode.
     */
    private void onPlayTapped() {
        if (isCompact) {
            dismissOverlays();
        } else {
            setControlsShown(!mediaControls.isShowing());
        }
    }

    /**
     * With the developer status preference on, the track menu is refreshed and shown too. The
     * follow button refreshes each time the controls appear.
     */
    private void setControlsShown(boolean shown) {
        if (DaltaRexPrefs.isDeveloperShowPlayerStatusView()) {
            setupMenuItems();
            playerControlsHandler.setMenuVisible(true);
        }
        mediaControls.show(shown);
        if (shown && toolbarHolder != null) {
            toolbarHolder.refreshFollowButton();
        }
    }

    /**
     * Keeps the controls, the small play icon, the messenger and watch reporting in step with
     * whether the replay is in the foreground.
     */
    @Override
    public void onForegroundChanged(boolean isForeground) {
        if (mediaControls != null) {
            mediaControls.setPlaying(isForeground);
        }

        if (smallViewPlayIcon != null && isForeground) {
            smallViewPlayIcon.setVisibility(View.INVISIBLE);
        }

        if (replayMessenger != null) {
            if (isForeground) {
                replayMessenger.start();
            } else {
                replayMessenger.stop();
            }
        }

        if (liveRoomInfo != null) {
            // isLiveVisible still holds the previous state, so only a false-to-true change reports
            // a start and a true-to-false change reports an end; two calls with true report one
            // start.
            if (isForeground && !isLiveVisible) {
                lastWatchStartMs = System.currentTimeMillis();
                reportWatchStart(liveRoomInfo.live.liveId);
            }
            if (!isForeground && isLiveVisible) {
                reportWatchEnd(liveRoomInfo.live.liveId);
            }
        }

        if (overlayController != null && isForeground) {
            overlayController.enableAutoRotate();
        }

        isLiveVisible = isForeground;
    }

    /**
     * The heartbeat schedule starts whether the join report succeeds or fails.
     */
    private void reportWatchStart(final long liveId) {
        NetworkLive.replayJoinLive(liveId).then(new PromisedTask.ResultCallback<Live.BaseResponse>() {
            @Override
            protected void onDone(Live.BaseResponse response) {
                scheduleWatchTimeReport(liveId);
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                scheduleWatchTimeReport(liveId);
            }
        });
    }

    // Reports the watched time every five minutes while playing.
    private void scheduleWatchTimeReport(final long liveId) {
        // Clearing first keeps at most one heartbeat pending, even if several callbacks
        // reschedule.
        watchTimeHandler.removeCallbacksAndMessages(null);
        watchTimeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each run sends the time since lastWatchStartMs. A successful report moves the
                // start to the send time, so for a start at 0:00 both the 5:00 and 10:00 reports
                // send 300000 ms; after a failure at 5:00 the 10:00 report sends 600000 ms.
                if (lastWatchStartMs != 0L) {
                    final long now = System.currentTimeMillis();
                    NetworkLive.replayHeartBeat(liveId, now - lastWatchStartMs).then(new PromisedTask.ResultCallback<Live.BaseResponse>() {
                        @Override
                        protected void onDone(Live.BaseResponse response) {
                            // lastWatchStartMs is checked again because reportWatchEnd may have
                            // reset it while the request was in flight.
                            if ("success".equals(response._status) && lastWatchStartMs != 0L) {
                                lastWatchStartMs = now;
                            }
                            scheduleWatchTimeReport(liveId);
                        }

                        @Override
                        protected void onError(int errorCode) {
                            super.onError(errorCode);
                            scheduleWatchTimeReport(liveId);
                        }
                    });
                }
            }
        }, 300000L);
    }

    /**
     * Cancels the pending heartbeat, sends a final one for the time since the last report, resets
     * the start time and reports leaving. Results are not awaited.
     */
    private void reportWatchEnd(long liveId) {
        watchTimeHandler.removeCallbacksAndMessages(null);
        if (lastWatchStartMs != 0L) {
            NetworkLive.replayHeartBeat(liveId, System.currentTimeMillis() - lastWatchStartMs);
        }
        lastWatchStartMs = 0L;
        NetworkLive.replayLeaveLive(liveId);
    }

    /**
     * The media controls show while the replay is in the background and hide when it comes back.
     */
    @Override
    public void onBackgroundChanged(boolean isBackground) {
        if (mediaControls != null) {
            if (isBackground) {
                mediaControls.show(true);
            } else {
                mediaControls.hide(false);
            }
        }
    }

    @Override
    public void onLoadError(IOException error, final int retryCount) {
        // The callback runs on the main thread through an immediate future wrapped in the
        // activity's hangup filter. If the network is down or this is the third or later retry,
        // and the player is prepared, a no-network error is raised and playback pauses; retry 2
        // with a network does nothing.
        HangupFilters.HangupFilter filter = HangupFilters.forActivity(getActivity());
        FutureCallback<Object> callback = new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                if ((!NetworkErrorUtils.isNetworkAvailable() || retryCount >= 3) && livePlayer.isPrepared()) {
                    liveErrorListener.onLiveError(BaseLiveFragment.LiveError.NO_NETWORK);
                    pausePlayback();
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        };
        FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(filter, callback), CallingThread.MAIN);
    }

    /**
     * A saved position is used as is. Without one (-1) brand lives start at 0 and others at a
     * fifth of the duration, so a 600000 ms replay starts at 120000 ms.
     */
    private int resolveStartPosition(long startPositionMs) {
        int startPosition;
        if (startPositionMs == -1) {
            startPosition = 0;
            if (!isBradLive && mediaControls != null) {
                startPosition = (int) (mediaControls.getDuration() / 5L);
            }
        } else {
            startPosition = (int) startPositionMs;
        }
        return startPosition;
    }

    @Override
    public void onStateChanged(int playbackState) {
        super.onStateChanged(playbackState);
        // Seeks to the start position only once after `startWatching` sets `needsSeekStart`.
        // Later occurrences of state 3 leave the user's position alone but still apply the look
        // and product lists.
        if (playbackState == 3) {
            if (needsSeekStart) {
                // The resolved value replaces the -1 marker, so startPositionMs holds a real
                // position afterwards.
                startPositionMs = resolveStartPosition(startPositionMs);
                mediaControls.setPosition(startPositionMs);
                Log.d("ReplayFragment", "Set Start Position: " + startPositionMs);
                needsSeekStart = false;
            }
            applyLookSkus();
            applyProductMap();
        } else if (playbackState == 4) {
            // State 4 resets the product flipper, hides slides, rewinds to 0 and deletes the saved
            // position so the next opening goes through resolveStartPosition. The ended listener
            // gets the default cover, and the small play icon becomes a replay button that
            // dismisses an overlay and foregrounds the player.
            if (noticeView != null) {
                noticeView.resetFlipper();
            }
            slideAnimator.hide();
            mediaControls.setPosition(0);
            mediaControls.clearSelection();
            if (liveRoomInfo != null && liveRoomInfo.live != null) {
                progressStore.clearStartPosition(liveRoomInfo.live.liveId);
            }
            liveEndedListener.onLiveEnded(getDefaultCover());

            if (smallViewPlayIcon != null) {
                smallViewPlayIcon.setVisibility(View.VISIBLE);
                smallViewPlayIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissOverlays();
                        onForegroundChanged(true);
                    }
                });
            }
        }

        // The state is stored before updateControlsVisibility, which reads it.
        this.playbackState = playbackState;
        updateControlsVisibility();
    }

    /**
     * Look SKUs go to the media controls only in the YMK flavour, for brand lives, and only until
     * the controls report their look list ready.
     */
    final void applyLookSkus() {
        if (PackageUtils.isYmkFlavor()) {
            if (isBradLive && !mediaControls.isLookListReady()) {
                mediaControls.setLookSkuMap(lookSkuMap);
            }
        }
    }

    /**
     * The product map is applied once, when it exists and the controls' product list is not ready
     * yet.
     */
    final void applyProductMap() {
        if (replayProductMap != null && !mediaControls.isProductListReady()) {
            mediaControls.setProductMap(replayProductMap.products);
        }
    }

    /**
     * Reselects the look at the last seek position, only once the look list is ready.
     */
    private void restorePosition() {
        if (mediaControls.isLookListReady()) {
            mediaControls.updateSelection(savedPositionMs);
        }
    }

    private void updateControlsVisibility() {
        // The extra controls show only while the media controls are hidden and the state is 2.
        if (mediaControls.isShowing()) {
            setControlsVisible(false);
        } else if (playbackState == 2) {
            setControlsVisible(true);
        } else {
            setControlsVisible(false);
        }
    }

    @Override
    protected void onResumeLive() {
        if (toolbarHolder != null) {
            toolbarHolder.refreshFollowButton();
        }
    }

    @Override
    public void onPositionChanged(long positionMs) {
        // A seek makes the messenger replay from the new position, then clears chat, the
        // translation link, this user's gifts and the caption so nothing from the old position
        // remains.
        isMirrored = false;
        savedPositionMs = positionMs;
        if (replayMessenger != null) {
            replayMessenger.seekTo((int) positionMs);
        }
        if (freeTextHolder != null) {
            freeTextHolder.clearMessages();
            freeTextHolder.setSeeTranslationVisibility(View.GONE);
        }
        if (freeTextGiftHolder != null) {
            freeTextGiftHolder.clearSelfGifts();
        }
        clearCaption();
    }

    @Override
    public void onProductChanged(String lookGuid) {
        // Only a non-empty look id selects a product in the notice view.
        if (noticeView != null && lookGuid != null) {
            if (!TextUtils.isEmpty(lookGuid)) {
                noticeView.selectProduct(lookGuid);
            }
        }
    }

    @Override
    public void onHidden() {
        updateControlsVisibility();
    }

    @Override
    protected void startWatching() {
        // The saved position is read before super.startWatching, and needsSeekStart is set first
        // so a state change raised while starting already sees it; the controls then get the
        // player helper.
        startPositionMs = progressStore.getStartPosition(liveRoomInfo.live.liveId.longValue());
        needsSeekStart = true;
        super.startWatching();
        mediaControls.setMediaPlayer(livePlayer.createDebugHelper());
        isStarted = true;
    }

    /**
     * The position is saved before the player is released, while it can still be read. `isStarted`
     * is cleared so `setupToolbar` will run `startWatching` again.
     */
    @Override
    protected void pausePlayback() {
        savePlaybackPosition();
        if (livePlayer != null && livePlayer.isPrepared()) {
            livePlayer.release();
        }
        isStarted = false;
    }

    @Override
    public void setUiMode(UIMode uiMode) {
        super.setUiMode(uiMode);

        // Fullscreen restores panels and toolbar, and for brand lives the product button and an
        // active slide. The floating window dismisses one overlay and hides controls, panels,
        // toolbar and, for brand lives, product button and slide.
        switch (uiMode) {
            case LIVE_FULLSCREEN:
                setInfoPanelsVisible(true);
                toolbarHolder.setVisible(true);
                if (isBradLive) {
                    productButton.setVisibility(productVisibility);
                    if (overlayController.isActive()) {
                        slideAnimator.show();
                    }
                }
                break;
            case LIVE_FLOATING_WINDOW:
                dismissOverlays();
                setControlsVisible(false);
                setInfoPanelsVisible(false);
                toolbarHolder.setVisible(false);
                if (isBradLive) {
                    productButton.setVisibility(View.GONE);
                    if (overlayController.isActive()) {
                        slideAnimator.hide();
                    }
                }
                break;
            case LIVE_PRODUCT_LIST:
                // The product list mode enters compact mode and shows the bar if its view exists.
                // Otherwise static info is fetched and handled on the main thread through the
                // hangup filter: with products the panel is built; with none, or on failure, one
                // overlay is dismissed and fullscreen restored.
                toolbarHolder.setVisible(true);
                enterCompactMode();
                if (getActivity() != null && getActivity().findViewById(R.id.product_promotion_bottom_bar_root) != null) {
                    getActivity().findViewById(R.id.product_promotion_bottom_bar_root).setVisibility(View.VISIBLE);
                } else {
                    NetworkLive.getStaticLiveInfo(liveRoomInfo.live.liveId)
                            .then(new PromisedTask.ResultCallback<Live.GetStaticLiveInfoResponse>() {
                                private void restoreFullscreen() {
                                    dismissOverlays();
                                    setUiMode(UIMode.LIVE_FULLSCREEN);
                                }

                                @Override
                                protected void onDone(final Live.GetStaticLiveInfoResponse liveInfo) {
                                    HangupFilters.HangupFilter filter = HangupFilters.forActivity(getActivity());
                                    FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(filter, new FutureCallback<Object>() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            if (liveInfo == null || CollectionUtils.isEmpty(liveInfo.productIds)) {
                                                restoreFullscreen();
                                            } else {
                                                setupProductPromotion(liveInfo);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable t) {
                                            restoreFullscreen();
                                        }
                                    }), CallingThread.MAIN);
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies caption button and text visibility on the main thread and lets the overlay
     * controller track the caption button.
     */
    private void updateCaptionViews(final boolean showCaption, final boolean showText) {
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (captionButton != null) {
                    captionButton.setVisibility(showCaption ? View.VISIBLE : View.GONE);
                    overlayController.trackVisibility(captionButton);
                }

                if (primaryTextView != null) {
                    primaryTextView.setVisibility(showText ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Auto-rotate is on while the player loads and off once loading stops.
        if (isLoading) {
            overlayController.enableAutoRotate();
        } else {
            overlayController.disableAutoRotate();
        }
    }

    /**
     * A position within the last 3 s counts as finished and is saved as 0. For a 600000 ms replay,
     * 598500 ms is at or past 597000 and saves 0, while 300000 ms is saved unchanged.
     */
    private void savePlaybackPosition() {
        if (mediaControls != null) {
            long currentPosition = mediaControls.getPosition();
            long threashold = mediaControls.getDuration() - 3000L;
            if (liveRoomInfo != null && liveRoomInfo.live != null) {
                progressStore.saveStartPosition(liveRoomInfo.live.liveId, mediaControls.getPosition() >= threashold ? 0 : currentPosition);
            }
        }
    }

    @Override
    public void onBufferHigh() {
    }

    @Override
    public void onBufferLow() {
    }

    @Override
    public void onBufferReconnect() {
    }

    @Override
    public void onBufferNormal() {
    }

    @Override
    public void onVideoRendered() {
    }

    protected void onReplayStarted() {
    }

    protected void onReplayPrepared() {
    }

    /**
     * Sends player menu selections to onPlayerMenuItem, which handles only group 1 items.
     */
    class ReplayMenuHandler extends PlayerControls {

        ReplayMenuHandler(Context context, View anchor, LivePlayer livePlayer) {
            super(context, anchor, livePlayer);
        }

        @Override
        protected boolean onMenuItemSelected(MenuItem item, int trackType) {
            return onPlayerMenuItem(item, trackType);
        }
    }

    /**
     * Saves one start position per live id under "REPLAY_START_" plus the id, for example
     * "REPLAY_START_42", in the "REPLAY_STATUS" preferences. The preferences wrapper is created
     * lazily on first use, and -1 means nothing is saved.
     */
    static class ReplayProgressStore {
        private PreferencesWrapper prefs;

        ReplayProgressStore(Context ignored) {
        }

        long getStartPosition(long liveId) {
            return prefs().getLong("REPLAY_START_" + liveId, -1);
        }

        void saveStartPosition(long liveId, long startPosition) {
            prefs().putLong("REPLAY_START_" + liveId, startPosition);
        }

        void clearStartPosition(long liveId) {
            prefs().remove("REPLAY_START_" + liveId);
        }

        private PreferencesWrapper prefs() {
            if (prefs == null) {
                prefs = new PreferencesWrapper("REPLAY_STATUS");
            }
            return prefs;
        }
    }

    /**
     * In compact mode, taps on the broadcaster or the close button dismiss one overlay instead of
     * opening the profile or closing the room.
     */
    class ReplayToolbar extends LiveTopToolbarViewHolder {

        ReplayToolbar(Context context, View root, AudienceAdapter messages, LiveRoomInfo liveRoomInfo, String origin) {
            super(context, root, messages, liveRoomInfo, origin);
        }

        @Override
        protected void onBroadcasterClicked(View v, Live.Viewer viewer) {
            if (isCompact) {
                dismissOverlays();
            } else {
                toggleAudienceProfile(viewer);
            }
        }

        @Override
        protected void onCloseClicked(View closeButton) {
            if (isCompact) {
                dismissOverlays();
            } else {
                closeClickListener.onCloseClicked(closeButton);
            }
        }

        @Override
        protected void onFollowStateChanged(View targetView, TextView view) {
            // Follow toggles on the host id, which becomes 0 when missing.
            actionCallback.toggleFollow(targetView, view, null, Defaults.orZero(liveRoomInfo.live.hostId), true);
        }

        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View view) {

        }
    }
}
