/*
 * Runs the audience side of a live room: it lays out the player, toolbars, chat and the gift,
 * coin, caption and product panels, and reacts to host, system and caption messages from the
 * MessageDispatcher singleton. onActivityCreated builds the views and restarts the session. The
 * session's one-thread scheduled executor drives a self-rescheduling heartbeat and a 15-second
 * live-info poll, and startOrResume joins the live and subscribes to messages. liveStatus,
 * playerState and liveEnded are shared by the poll, system messages and player callbacks, and
 * together decide when the ended panel opens. A QualityMonitor chosen per session turns buffer
 * watermark callbacks into speed changes or player restarts.
 */
package daltarex.pages.live.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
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
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.LongSparseArray;
import android.view.Display;
import android.view.Gravity;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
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
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.exoplayer2.ui.LivePlayer;
import com.pf.exoplayer2.ui.PlayerController;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Consumer;

import ui.dialogs.AlertDialog;

import daltarex.DaltaRex;
import daltarex.DaltaRexPrefs;
import daltarex.LivePlayers;
import daltarex.R;
import ycl.daltarex.clflurry.CLFlurryAgentHelper;
import ycl.daltarex.clflurry.LiveDataSourceExceptionEvent;
import ycl.daltarex.clflurry.YMKLiveBufferingEndEvent;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.pages.live.AudienceAdapter;
import ycl.daltarex.pages.live.BaseViewHolder;
import ycl.daltarex.pages.live.ChatInputController;
import ycl.daltarex.pages.live.LiveBottomToolbarViewHolder;
import ycl.daltarex.pages.live.LiveFreeTextViewHolder;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.daltarex.pages.live.LiveTopToolbarViewHolder;
import ycl.daltarex.pages.live.LiveMessageOverlay;
import ycl.daltarex.pages.live.MessageDispatcher;
import ycl.daltarex.pages.live.PipController;
import ycl.daltarex.pages.live.PlayerControls;
import ycl.daltarex.pages.live.holder.ViewerHolder;
import ycl.daltarex.pages.live.flyingheart.FlyingHeartUnit;
import ycl.daltarex.pages.live.slide.TrainingSlideAnimator;
import ycl.daltarex.pages.live.slide.TrainingSlideView;
import ycl.daltarex.pages.live.widget.PollRecyclerView;
import ycl.livecore.utility.ElapsedTimer;
import ycl.livecore.utility.LiveUtils;
import daltarex.dialogs.SimpleMessageDialog;
import daltarex.dialogs.WebDialogFragment;
import app.socket.msg.CaptionMessage;
import app.socket.msg.HostMessage;
import app.socket.msg.SystemMessage;

/**
 * MessageDispatcher calls onHostMessage once subscribeMessages has registered this fragment with
 * setHostListener. The caption fragment calls onLanguageSelected, onNoCaptionSelected and
 * onCaptionClose after setCaptionListener runs in the join callback. Most views and helpers are
 * set in onActivityCreated, and the bottom toolbar only when the point check answers, so many
 * methods check for null first.
 */
public class LiveInteractiveFragment extends AudienceFragment implements MessageDispatcher.HostMessageListener, CaptionFragment.CaptionListener {

    /**
     * Counts join tries inside joinLive. Each run resets it to 1 and every failed try adds one, so
     * the timeouts grow as 3000, 6000 and 9000 ms before the fourth call fails. Because it is
     * static, every instance of this fragment shares it.
     */
    private static volatile int joinAttempt = 1;
    /**
     * Look keys, each the look GUID followed by the live id, whose try-look notice has already
     * been shown. Because the list is static, a key seen in one instance keeps the notice hidden
     * in any later instance in the same process.
     */
    private static List<String> tryLookKeys = new ArrayList<>();
    /**
     * Keys of polls already announced, each the poll id followed by the live id as text: poll 7 in
     * live 42 gives "742". hasNewPolls compares the list size before and after adding to detect
     * new polls, and refreshPollState adds keys of the same form.
     */
    private static List<String> pollKeys = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Live ids, as text, whose started and not-done quiz has been announced. hasNewQuiz adds each
     * id once, so the new-quiz hint shows once per live in a process.
     */
    private static List<String> quizKeys = new ArrayList<>();
    private TextView captionTextView;
    private TextView captionDebugTextView;
    private TextView videoDebugTextView;
    private PollRecyclerView pollListView;
    private View productPanelContainer;
    /**
     * True after the viewer picks a caption language and false after picking none. Caption views
     * are shown or hidden on panel and chat changes only when this and captionEnabled are both
     * true.
     */
    private boolean captionSelected;
    /**
     * Set by the swipe animations: true once the info panel has slid out, false when it starts
     * sliding in. Closing the poll list restores the panel to INVISIBLE or VISIBLE from this flag.
     */
    private boolean infoPanelHidden;
    /**
     * Taken from the type of each live-info poll reply ("Brand"). On a look change it hides the
     * try-look button, and in setUiMode it decides whether the product, logo and slide views are
     * restored or hidden.
     */
    private boolean isBrandLive;
    /**
     * When true, newly seen looks show no try-look notice, pausing for background keeps the
     * message subscription, and a look change re-enters floating mode.
     */
    private boolean isTryLookActive;
    /**
     * Boxed so that null means no reply has said yet. updateQuizState only overwrites these with
     * non-null values, and it takes doneQuiz only while hasQuiz is true.
     */
    private Boolean hasQuiz;
    private Boolean doneQuiz;
    /**
     * Quiz timing from the last reply that had a quiz; onLiveInfoBound manages the quiz button
     * only when it equals "TrainerControl".
     */
    private String quizTiming;
    /**
     * Last non-null quiz URL from live info. onQuizClicked builds the quiz page address from it
     * and does nothing while it is empty.
     */
    private String quizUrl;
    /**
     * Survey URL taken from the static info fetched in loadProductCabinet.
     */
    private String surveyUrl;

    private GiftPanelPagerFragment giftFragment;
    private CoinFragment coinFragment;
    private LiveMessageOverlay paidTextPresenter;
    private FlyingHeartUnit flyingHeartView;
    private View resumePanel;
    private TrainingSlideView trainingSlide;
    private ProductPromotionCabinetFragment productCabinet;
    private ProductPromotionBottomBarFragment skuPicker;
    private LiveShoppingListFragment productList;
    private AudienceProfileFragment audienceProfile;
    /**
     * True between enterCompactMode and exitCompactMode, and exitCompactMode only animates back
     * when it is set. While it is true, the root touch listener consumes touches, and the top
     * toolbar's close and broadcaster taps close panels instead.
     */
    private boolean productPanelOpen;
    /**
     * Y offset of the video area while the product panel is open, computed once as minus 30% of
     * the screen height: a 2000 px tall screen gives -600. enterCompactMode applies it when its
     * scale animation ends.
     */
    private float videoAreaOffset;
    private View chatWindow;
    private View rightIcons;
    private TextView gestureHintView;
    private TextView captionBackgroundView;
    private Animator hintAnimator;
    private ImageView brandLogoView;
    /**
     * Visibility the brand logo should have in full screen. showBrandLogo sets it to VISIBLE, and
     * setUiMode restores it on a brand live after the floating window hid the logo.
     */
    private int brandLogoVisibility;
    private AudienceAdapter viewerProvider;
    /**
     * Whether the developer player controls are shown. togglePlayerControls flips it, and it stays
     * false unless the developer status view preference is on.
     */
    private boolean controlsVisible;
    /**
     * One-thread executor for the heartbeat, the live-info poll and the viewer refresh. Both loops
     * check isShutdown before rescheduling, so stopLiveSession ends them; startLiveSession makes a
     * new executor when it is missing or shut down.
     */
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Chosen in startLiveSession from the caption flag, the latency flag and the API level. Player
     * callbacks forward buffer events and load errors to it.
     */
    private QualityMonitor qualityMonitor;
    /**
     * Set by a STOP system message or an Ended live status, and never cleared here.
     * enterEndedPanelIfNecessary and onReturnToLive check it.
     */
    private boolean liveEnded;
    /**
     * Records a pause that arrived while the window was floating, where no resume panel is shown.
     * onReturnToLive replays it with onLivePaused, and onLiveResumed clears it.
     */
    private boolean pendingPause;
    private BottomToolbar bottomToolbar;
    /**
     * Last static info that carried an enableGift flag. Keeping it lets a bottom toolbar built
     * later by initBottomToolbar still apply the flag.
     */
    private Live.GetStaticLiveInfoResponse giftInfo;
    private TopToolbar topToolbar;
    private PlayerControlsHolder playerControls;
    private LikeControl likeControl;
    private ChatInputController chatMessageBar;
    /**
     * Index of the caption line that scrollCaptionLines scrolls to the top. It is reset to 0 for
     * each new caption and advances two lines per step.
     */
    private int captionScrollLine;
    /**
     * Built near the end of onActivityCreated. The rest of the fragment uses it for landscape
     * state, picture-in-picture callbacks, auto-rotate and view visibility tracking.
     */
    private PipController layoutController;
    /**
     * True once a join reply carried a caption language; with captionSelected it gates the caption
     * views.
     */
    private boolean captionEnabled;
    private View closeButtonContainer;
    /**
     * Lets pauseForBackground skip one message release on API levels above 23; it is cleared after
     * one skip.
     */
    private boolean skipUnsubscribeOnHide;
    private View newPollHint;
    private View newQuizHint;
    private View scoreHint;
    /**
     * Left edge, in screen pixels, of the vote button when the poll hint was last placed. The
     * layout listener moves the hint only when this value changes.
     */
    private int hintLeft;
    /**
     * Swipe animations for the info panel, built once in onActivityCreated. handleTouch cancels
     * both before starting either, so only one runs at a time.
     */
    private Animation slideOutAnimation;
    private Animation slideInAnimation;
    private View infoPanel;
    /**
     * Touch points saved on ACTION_DOWN and ACTION_UP by handleTouch to tell swipes from taps.
     */
    private float touchDownX, touchDownY;
    private float touchUpX, touchUpY;
    /**
     * Languages spoken in the live, taken from the join reply. A caption in one of these languages
     * grows at the bottom; captions in other languages scroll.
     */
    private List<String> speechLanguages;
    /**
     * True when the chosen caption language is among speechLanguages. True selects bottom gravity
     * and a 10 s clear, plus the static-info offset and a 15 s sync pause. False selects top
     * gravity, two-line scrolling, the video-time offset and a 10 s pause.
     */
    private boolean captionMatchesLanguage;
    /** The room's static info (products, brand logo, slides), which a look change shows again. */
    private Live.GetStaticLiveInfoResponse staticLiveInfo;
    /**
     * Status from the previous quiz check, kept so hasNewQuizStatus can spot a move from Started
     * to Ended.
     */
    private String lastQuizStatus;
    /**
     * Last state passed to onStateChanged, starting at 1. The code treats a move from 3 to 2 as
     * the start of buffering and 2 to 3 as its end. It only changes speed in state 3 and opens the
     * ended panel only in state 2.
     */
    private int playerState = 1;
    /**
     * Latest live status, set from the poll or from the load-error check; onLoadError and
     * logLoadError branch on it.
     */
    private NetworkLive.Status liveStatus = NetworkLive.Status.Pending;
    /**
     * Handler tied to the looper of the thread that builds the fragment; it is used only to post
     * and cancel autoHidePanels.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Scale fraction passed to PanelAnimator.animateScaleIn when the video shrinks for the product
     * panel.
     */
    private final float slideFraction = 0.4f;
    /**
     * Slide image addresses by file id, each built as domain plus path by registerSlideUrls.
     * showSlide looks ids up here, so an id that has not been registered yet gives null.
     */
    private LongSparseArray<String> slideUrls;
    /**
     * Each hint view, added the first time it is placed, so hideHints can hide all of them before
     * a new hint shows.
     */
    private List<View> hintViews;
    /**
     * Reused buffer for getGlobalVisibleRect in the poll hint code, so layout callbacks create no
     * new Rect.
     */
    private final Rect visibleRect;
    private final View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Listener set on the chat input bar. When the bar shows, every overlay is hidden so the input
     * has the screen. When it hides, the overlays return, except that the bottom toolbar, like
     * control and chat window stay hidden in landscape. The product click handler swaps in a
     * one-shot listener until setUiMode restores this one.
     */
    ChatInputController.ChatVisibilityListener chatVisibilityListener = new ChatInputController.ChatVisibilityListener() {
        @Override
        public void onShown() {
            if (topToolbar != null) {
                topToolbar.hide();
            }
            if (bottomToolbar != null) {
                bottomToolbar.hide();
            }
            if (likeControl != null) {
                likeControl.hide();
            }
            if (productCabinet != null) {
                productCabinet.setVisible(false);
            }
            if (paidTextPresenter != null) {
                paidTextPresenter.setVisible(false);
            }
            freeTextHolder.setChatWindowVisible(false, true);
            // Captions are hidden only when they were on, so onHidden can bring back exactly that
            // state.
            if (captionEnabled && captionSelected) {
                setCaptionViews(false);
            }
        }

        @Override
        public void onHidden() {
            if (topToolbar != null) {
                topToolbar.show();
            }
            if (bottomToolbar != null && !layoutController.isLandscape()) {
                bottomToolbar.show();
            }
            if (likeControl != null && !layoutController.isLandscape()) {
                likeControl.show();
            }
            if (productCabinet != null) {
                productCabinet.setVisible(true);
            }
            if (paidTextPresenter != null) {
                paidTextPresenter.setVisible(true);
            }
            // The chat window stays hidden in landscape, like the bottom toolbar and like control
            // above.
            if (!layoutController.isLandscape()) {
                freeTextHolder.setChatWindowVisible(true, true);
            }
            if (captionEnabled && captionSelected) {
                setCaptionViews(true);
            }
        }
    };

    /**
     * Posted on mainHandler one second after the gesture hint's pop animation ends.
     * showGestureHint removes it first, so an older post cannot wipe a newer hint early.
     */
    private final Runnable clearGestureHint = new Runnable() {
        @Override
        public void run() {
            gestureHintView.setText("");
        }
    };

    /**
     * Runs every 500 ms on the main thread, from the join reply until pauseForBackground removes
     * it. While playing, it hands the player position to the dispatcher's time sync. In developer
     * mode it also shows the buffer ahead and the position in whole seconds: buffered 12500 ms and
     * position 10000 ms read "Buffer 2 sec, V: 10 sec".
     */
    private Runnable bufferPoller = new Runnable() {
        @Override
        public void run() {
            final PlayerController player = livePlayer.createDebugHelper();
            if (livePlayer.isPlaying() && player != null) {
                MessageDispatcher.getInstance().syncSystemTime(player.getCurrentPosition());

                if (videoDebugTextView != null && DeveloperUtils.isDeveloperMode()) {
                    PfCommon.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            videoDebugTextView.setText("Buffer " + String.valueOf((player.getBufferedPosition() - player.getCurrentPosition()) / 1000L) +
                                    " sec, V: " + String.valueOf(player.getCurrentPosition() / 1000L) + " sec, ");
                        }
                    });
                }
            }
            // Reposts even when not playing, so the loop continues through pauses and only
            // removeFromMainThread stops it.
            PfCommon.postToMainThreadDelayed(this, 500L);
        }
    };

    /**
     * Posted by pauseForCaptionSync with the sync delay, or run at once when a caption arrives in
     * step. It clears captionSyncing, restarts the player and hides the controls that the pause
     * showed with its message.
     */
    private final Runnable captionSyncResume = new Runnable() {
        @Override
        public void run() {
            Log.i("LiveQuality", "[delayToSync] Synced! resume playback.");
            captionSyncing = false;
            PlayerController player = livePlayer.createDebugHelper();
            if (player != null) {
                player.start();
            }
            setControlsVisible(false);
        }
    };

    /**
     * Posted 5 s after the gift panel opens. It closes the panel only if the activity passes its
     * hangup filter, the panel is still visible and the gift fragment reports no interaction.
     */
    private final Runnable autoHidePanels = new Runnable() {
        @Override
        public void run() {
            if (HangupFilters.forActivity(getActivity()).pass() && getGiftView() != null
                    && getGiftView().getVisibility() == View.VISIBLE && !giftFragment.isInteracting()) {
                toggleGiftPanel();
            }
        }
    };

    private final Runnable scrollCaptionLines = new Runnable() {
        @Override
        public void run() {
            int scrollY = captionTextView.getLayout().getLineTop(captionScrollLine);
            captionTextView.scrollTo(0, scrollY);
            captionScrollLine += 2;
            int max = captionTextView.getLineCount();
            if (max > captionScrollLine) {
                PfCommon.postToMainThreadDelayed(this, 2000L);
            } else {
                PfCommon.postToMainThreadDelayed(clearCaptionText, 10000L);
            }
            Log.i("LiveInteractiveFragment", "current Line:" + captionScrollLine + ", Max Line:" + max);
        }
    };

    private final Runnable clearCaptionText = new Runnable() {
        @Override
        public void run() {
            captionTextView.setText("");
        }
    };

    private boolean captionLocked = false;
    /**
     * True from pauseForCaptionSync until captionSyncResume runs. While it is true, a caption that
     * is still behind the player does not pause again, and a caption in step resumes playback at
     * once.
     */
    private boolean captionSyncing = false;

    /**
     * Set on the dispatcher by subscribeMessages. Each caption first keeps video and caption in
     * step and is then shown as plain text.
     */
    private final CaptionMessageListener captionCallback = new CaptionMessageListener() {
        @Override
        public void onCaptionReceived(CaptionMessage msg) {
            // Caption time arrives in seconds and is converted to milliseconds. When the player is
            // more than 1 s past the caption, playback pauses for that gap: position 65000 ms and
            // videoTime 62 give diff 3000, a 3 s pause. A caption within 1 s ends any running sync
            // pause at once.
            long captionVideoTime = msg.videoTime.intValue() * 1000;
            long diff = livePlayer.createDebugHelper().getCurrentPosition() - captionVideoTime;
            if (diff > 1000L) {
                if (captionSyncing) {
                    return;
                }
                pauseForCaptionSync(diff);
            } else {
                if (captionSyncing) {
                    // The pending resume is removed before it is run by hand, so it does not run a
                    // second time.
                    PfCommon.removeFromMainThread(captionSyncResume);
                    captionSyncResume.run();
                }
            }

            // Caption text may hold HTML, which is reduced to plain text. The mode flag is passed
            // only on API 24 and up, where that overload exists.
            String captionText = "";
            if (msg.text != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    captionText = Html.fromHtml(msg.text, Html.FROM_HTML_MODE_LEGACY).toString();
                } else {
                    captionText = Html.fromHtml(msg.text).toString();
                }
            }
            showCaption(captionText);
        }

        @Override
        public void onCaptionReset() {
            PfCommon.removeFromMainThread(scrollCaptionLines);
            PfCommon.removeFromMainThread(clearCaptionText);
        }
    };

    /**
     * Final helpers are created here. The layout listener follows the vote button inside
     * rightIcons, so a shown poll hint stays 20 dp left of it; without a vote button the listener
     * unregisters itself.
     */
    public LiveInteractiveFragment() {
        slideUrls = new LongSparseArray<>();
        hintViews = new ArrayList<>();
        visibleRect = new Rect();
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View voteButton = v.findViewById(R.id.live_vote_btn);
                if (voteButton == null) {
                    rightIcons.removeOnLayoutChangeListener(this);
                    return;
                }
                voteButton.getGlobalVisibleRect(visibleRect);
                // Only a real move of the button shifts the hint, and hintLeft records the new
                // left edge so repeat layouts do nothing.
                if (visibleRect.left != hintLeft && newPollHint != null) {
                    newPollHint.setX(visibleRect.left - DisplayUtils.getDimensionPixelSize(R.dimen.t20dp));
                    hintLeft = visibleRect.left;
                }
            }
        };
    }

    /**
     * Sets the speed only when a player exists, the speed differs from the current one and
     * playerState is 3, the state the code treats as playing after buffering. Float.compare skips
     * a set to the same value; the buffer ahead is logged in ms.
     */
    private void applyPlaybackSpeed(float speed) {
        PlayerController player = livePlayer.createDebugHelper();
        if (player == null) {
            return;
        }

        if (Float.compare(player.getPlaybackSpeed(), speed) == 0) {
            return;
        }

        if (playerState == 3) {
            long buffered = player.getBufferedPosition() - player.getCurrentPosition();
            livePlayer.getLogger().log("[QualityMonitor]" + "buffered:" + buffered + "ms, setPlaybackSpeed:" + speed);
            Log.i("LiveQuality", "buffered:" + buffered + "ms, setPlaybackSpeed:" + speed);
            player.setPlaybackSpeed(speed);
        }
    }

    /**
     * Handles dispatcher system messages. PAUSE and RESUME drive the resume panel and the player.
     * STOP marks the live ended and, like a quiz Ended state, may show the end dialog. A poll
     * state change refetches live info.
     */
    @Override
    public void onSystemMessage(SystemMessage msg) {
        livePlayer.getLogger().log("[LiveInteractiveFragment]" + "onSystemMessage:" + msg.action);
        MessageDispatcher.SystemMessageAction action = MessageDispatcher.SystemMessageAction.fromAction(msg.action);
        switch (action) {
            case RESUME:
                onLiveResumed();
                break;
            case PAUSE:
                onLivePaused();
                break;
            case STOP:
                liveEnded = true;
                Log.i("LiveInteractiveFragment", "onLiveStop");
                showEndDialog(R.string.daltarex_alert_when_live_end);
                break;
            case CHANGE_POLL_STATE:
                refreshPollState(msg);
                break;
            case CHANGE_QUIZ_STATE:
                if ("Ended".equals(msg.newStatus)) {
                    Log.i("LiveInteractiveFragment", "onQuizEnd");
                    showEndDialog(R.string.daltarex_alert_when_quiz_end);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a notice over the open quiz page and closes that page when the notice is dismissed. It
     * does nothing once the viewer has done the quiz, without a fragment manager, when the
     * "quizDialog" fragment is missing or not showing, or when the activity is gone. The message
     * is formatted with the host's name.
     */
    private void showEndDialog(final int resId) {
        if (Boolean.TRUE.equals(doneQuiz)) {
            return;
        }
        final FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        final Fragment quizFragment = fm.findFragmentByTag("quizDialog");
        if (!(quizFragment instanceof WebDialogFragment)) {
            return;
        }

        if (!((WebDialogFragment) quizFragment).getDialog().isShowing()) {
            return;
        }

        final FragmentActivity activity = getActivity();
        if (!HangupFilters.isActivityAlive(activity)) {
            return;
        }

        new AlertDialog.StyledBuilder(activity)
                .useDefaultStyle()
                .setPositiveButton(R.string.daltarex_ok, null)
                .setMessage(getString(resId, getLiveRoomInfo().live.hostName))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        ((WebDialogFragment) quizFragment).dismiss();
                    }
                }).show();
    }

    /**
     * Refetches live info, then updates the poll button's vote count, the poll list and the
     * button's tracked visibility. msg is null when this is called after the poll activity
     * returns. Only a non-null msg with status "Started" records the poll and waits for a layout
     * to show the new-poll hint.
     */
    private void refreshPollState(final SystemMessage msg) {
        NetworkLive.getLiveInfo(liveRoomInfo.live.liveId.longValue()).then(
                new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        handlePollState((Live.GetLiveInfoResponse) result);
                    }

                    protected void handlePollState(Live.GetLiveInfoResponse getLiveInfoResponse) {
                        View pollButton = bottomToolbar.getButtonView(LiveBottomToolbarViewHolder.Button.Poll);
                        updateVoteCount(pollButton, getLiveInfoResponse.polls);
                        if (pollButton != null && msg != null && "Started".equals(msg.newStatus)) {
                            // Uses the same key form as hasNewPolls, so the next poll does not
                            // announce this poll again.
                            pollKeys.add("" + msg.pollId + liveRoomInfo.live.liveId);
                            waitForPollLayout(pollButton);
                        }

                        if (pollAdapter != null) {
                            pollAdapter.setPolls(removePendingPolls(getLiveInfoResponse.polls), pollQueryBuilder);
                            pollAdapter.notifyDataSetChanged();
                        }

                        layoutController.trackVisibility(pollButton);
                    }

                    @Override
                    protected void onError(int errorCode) {
                        super.onError(errorCode);
                    }
                }
        );
    }

    /**
     * Applies a live host command. A null message or info is ignored, and unknown actions do
     * nothing.
     */
    @Override
    public void onHostMessage(HostMessage hostMessage) {
        if (hostMessage == null || hostMessage.info == null) {
            return;
        }

        MessageDispatcher.HostMessageAction action = MessageDispatcher.HostMessageAction.fromAction(hostMessage.action);
        switch (action) {
            case CHANGE_SKU:
                if (productCabinet != null) {
                    // The picker selects the sku's index in the room's sku list, or index 0 when
                    // the sku is not listed.
                    productCabinet.showSku(hostMessage.info.skuGUID);
                    if (skuPicker != null) {
                        skuPicker.selectItem(findSkuIndex(hostMessage.info.skuGUID));
                    }
                }
                break;
            case CHANGE_PRODUCT:
                if (productCabinet != null) {
                    productCabinet.selectProduct(hostMessage.info.productId);
                }
                if (productList != null) {
                    productList.setFocusProductId(hostMessage.info.productId);
                }
                break;
            case ENABLE_CHAT:
                setChatEnabled(hostMessage.info.enableChat, false);
                break;
            case CHANGE_SLIDE:
                showSlide(hostMessage.info.fileId);
                break;
            case CHANGE_LOOK:
                Log.i("LiveInteractiveFragment", "onHostMessage->CHANGE_LOOK:" + hostMessage);
                // Uses the static info cached by loadStaticInfo. It toggles the product panel and
                // the brand logo before adjusting the try-look button for this app flavor.
                toggleProductPanel(staticLiveInfo);
                showBrandLogo(staticLiveInfo);
                if (PackageUtils.isYmkFlavor()) {
                    if (isBrandLive) {
                        bottomToolbar.animateButtonVisibility(LiveBottomToolbarViewHolder.Button.TryLook, false);
                        registerSlideUrls(staticLiveInfo);
                    } else {
                        // On a non-brand live the try-look button shows only for a non-empty look
                        // GUID, and its notice key joins the look GUID and the live id.
                        final boolean hasLook = !TextUtils.isEmpty(lookGuid);
                        bottomToolbar.animateButtonVisibility(LiveBottomToolbarViewHolder.Button.TryLook, hasLook);
                        updateTryLookNotice(lookGuid + liveRoomInfo.live.liveId);
                    }
                    // While try-look is active, floating mode is entered again with a new camera
                    // intent from buildCameraIntent.
                    if (isTryLookActive) {
                        if (liveRoomListener != null) {
                            liveRoomListener.onEnterFloatingMode(buildCameraIntent());
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the notice only the first time a key is seen, and then only while try-look is not
     * active; a known key hides it.
     */
    private void updateTryLookNotice(String lookKey) {
        if (isKeyUnseen(lookKey, tryLookKeys)) {
            tryLookKeys.add(lookKey);
            bottomToolbar.setTryLookNoticeVisible(!isTryLookActive);
        } else {
            bottomToolbar.setTryLookNoticeVisible(false);
        }
    }

    /**
     * Linear search with equals, where an empty list means unseen. It is used for look, poll and
     * quiz keys.
     */
    private boolean isKeyUnseen(String key, List<String> keys) {
        if (CollectionUtils.isEmpty(keys)) {
            return true;
        }
        for (String item :
                keys) {
            if (item.equals(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs an audience listener. The first click ever asks for confirmation. Later clicks, and a
     * confirmation, start try-look, hide the notice and enter floating mode with a camera intent.
     */
    private void onTryLookClicked() {
        if (audienceListener == null) {
            return;
        }
        if (DaltaRexPrefs.isEverPopTrylookDialogLive()) {
            audienceListener.onTryLook();
            bottomToolbar.setTryLookNoticeVisible(false);
            if (liveRoomListener != null) {
                liveRoomListener.onEnterFloatingMode(buildCameraIntent());
            }
        } else {
            // The preference is set before the dialog shows, so the question is asked once even if
            // the viewer cancels or the activity is gone.
            DaltaRexPrefs.setEverPopTrylookDialogLive(true);
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            new AlertDialog.StyledBuilder(activity)
                    .useDefaultStyle()
                    .setNegativeButton(R.string.daltarex_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.daltarex_okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            audienceListener.onTryLook();
                            bottomToolbar.setTryLookNoticeVisible(false);
                            if (liveRoomListener != null) {
                                liveRoomListener.onEnterFloatingMode(buildCameraIntent());
                            }
                        }
                    }).setTitleRes(R.string.daltarex_try_look).show();

        }
    }

    /**
     * Shows or hides the chat button and the chat window. fromHistory is true during history
     * replay, which suppresses the on/off toast so old commands apply silently; a live host
     * command shows the toast.
     */
    private void setChatEnabled(boolean enabled, boolean fromHistory) {
        if (bottomToolbar != null) {
            bottomToolbar.animateButtonVisibility(LiveBottomToolbarViewHolder.Button.PublicChat, enabled);
        }
        if (freeTextHolder != null) {
            freeTextHolder.setChatWindowVisible(enabled, fromHistory);
        }
        if (actionCallback == null) {
            return;
        }
        if (!fromHistory) {
            actionCallback.showMessage(enabled ?
                    DaltaRex.getAppContext().getString(R.string.daltarex_turn_on_comment) :
                    DaltaRex.getAppContext().getString(R.string.daltarex_turn_off_comment));
        }
    }

    /**
     * enabled shows the caption button, and captionOn shows the caption text and its background.
     * An empty caption gets a loading text, so the shown area is never blank.
     */
    private void setCaptionVisible(boolean enabled, boolean captionOn) {
        if (bottomToolbar != null) {
            View caption = bottomToolbar.getButtonView(LiveBottomToolbarViewHolder.Button.Caption);
            caption.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        setCaptionViews(captionOn);
        if (StringUtils2.isEmpty(captionTextView.getText().toString())) {
            captionTextView.setText(getString(R.string.caption_loading));
        }
    }

    /**
     * Falls back to LIVE_AUDIENCE before the top toolbar exists.
     */
    public LiveTopToolbarViewHolder.Mode getTopToolbarMode() {
        if (topToolbar != null) {
            return topToolbar.getMode();
        }
        return LiveTopToolbarViewHolder.Mode.LIVE_AUDIENCE;
    }

    /**
     * Returns the index of the first sku with this GUID in the room's list. It returns 0 when the
     * list is null or has no match, so the picker falls back to the first item.
     */
    private int findSkuIndex(String skuGUID) {
        List<Live.Sku> skus = liveRoomInfo.live.skus;
        int index = 0;
        if (skus != null) {
            for (int i = 0; i < skus.size(); i++) {
                if (skuGUID.equals(skus.get(i).skuGUID)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * The share listener is told first in both cases. Without an account token a login is
     * requested. Otherwise a confirm dialog is posted to the main thread, and its share button
     * calls shareLive.
     */
    private void handleShareClick(View button) {
        shareClickListener.onShareClicked(button);
        if (DaltaRex.getAccount().getToken() == null) {
            actionCallback.requestLogin("live_share");
        } else {
            PfCommon.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    final SimpleMessageDialog.ButtonConfig negativeButtonConfig = new SimpleMessageDialog.ButtonConfig(DaltaRex.getAppContext().getString(R.string.daltarex_cancel), null, true, SimpleMessageDialog.ButtonConfig.colorTextC);
                    final SimpleMessageDialog.ButtonConfig positiveButtonConfig = new SimpleMessageDialog.ButtonConfig(DaltaRex.getAppContext().getString(R.string.daltarex_share_now), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionCallback.shareLive();
                        }
                    }, true, SimpleMessageDialog.ButtonConfig.colorTextB);
                    new SimpleMessageDialog.Builder(getActivity(), false)
                            .setLayout(SimpleMessageDialog.LayoutType.LAYOUT_TYPE_VERTICAL_BUTTON)
                            .setSecondButton(negativeButtonConfig)
                            .setFirstButton(positiveButtonConfig)
                            .setMessage(DaltaRex.getAppContext().getString(R.string.daltarex_msg_share) + "\u2764",
                                    SimpleMessageDialog.ButtonConfig.colorTextA).build().show();
                }
            });
        }
    }

    /**
     * Places the hint only once: the first call puts it 20 dp left of and 63 dp above the anchor's
     * on-screen rectangle and records its left edge in hintLeft. Later calls only show it, and the
     * layout listener follows the button. Skipped while the poll list is open.
     */
    private void showNewPollHint(View anchor) {
        if (pollListView.getVisibility() == View.VISIBLE) {
            return;
        }
        RelativeLayout parent = (RelativeLayout) getView();
        if (parent == null) {
            return;
        }

        if (newPollHint == null) {
            newPollHint = parent.findViewById(R.id.new_poll_hint);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            anchor.getGlobalVisibleRect(visibleRect);
            hintLeft = visibleRect.left;
            layoutParams.setMargins(visibleRect.left - DisplayUtils.getDimensionPixelSize(R.dimen.t20dp),
                    visibleRect.top - DisplayUtils.getDimensionPixelSize(R.dimen.t63dp), 0, 0);
            newPollHint.setLayoutParams(layoutParams);
            hintViews.add(newPollHint);
        }
        newPollHint.setVisibility(View.VISIBLE);
    }

    /**
     * The quiz button becomes visible only for a TrainerControl quiz that is
     * past Pending and has a URL. Its count badge hides once the quiz is done or ended. A null
     * quiz status leaves the button unchanged.
     */
    @Override
    protected void onLiveInfoBound(View quizButton, Live.GetLiveInfoResponse getLiveInfoResponse) {
        if (getLiveInfoResponse == null) {
            return;
        }
        final Live.Quiz quiz = getLiveInfoResponse.quiz;
        if (quizButton != null && quiz != null && quiz.hasQuiz != null && quiz.hasQuiz && "TrainerControl".equals(quizTiming)) {
            if (quiz.quizStatus != null) {
                if (!"Pending".equals(quiz.quizStatus)) {
                    if (quizUrl != null) {
                        // A null doneQuiz counts as not done, so the count badge shows.
                        if ((quiz.doneQuiz != null && quiz.doneQuiz) || "Ended".equals(quiz.quizStatus)) {
                            quizButton.findViewById(R.id.live_quiz_count).setVisibility(View.GONE);
                        } else {
                            quizButton.findViewById(R.id.live_quiz_count).setVisibility(View.VISIBLE);
                        }

                        quizButton.setVisibility(View.VISIBLE);
                    } else {
                        quizButton.setVisibility(View.GONE);
                    }
                } else {
                    quizButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Uses the same placement rule as the poll hint, but with a local Rect and no later following
     * of the button.
     */
    private void showNewQuizHint(View anchor) {
        RelativeLayout parent = (RelativeLayout) getView();
        if (parent == null) {
            return;
        }

        if (newQuizHint == null) {
            newQuizHint = parent.findViewById(R.id.new_quiz_hint);
            Rect visibleRect = new Rect();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            anchor.getGlobalVisibleRect(visibleRect);
            layoutParams.setMargins(visibleRect.left - DisplayUtils.getDimensionPixelSize(R.dimen.t20dp),
                    visibleRect.top - DisplayUtils.getDimensionPixelSize(R.dimen.t63dp), 0, 0);
            newQuizHint.setLayoutParams(layoutParams);
            hintViews.add(newQuizHint);
        }
        newQuizHint.setVisibility(View.VISIBLE);
    }

    /**
     * Placed like the quiz hint, above the quiz button, when a quiz has moved from Started to
     * Ended.
     */
    private void showScoreHint(View anchor) {
        RelativeLayout parent = (RelativeLayout) getView();
        if (parent == null) {
            return;
        }

        if (scoreHint == null) {
            scoreHint = parent.findViewById(R.id.view_score_hint);
            Rect visibleRect = new Rect();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            anchor.getGlobalVisibleRect(visibleRect);
            layoutParams.setMargins(visibleRect.left - DisplayUtils.getDimensionPixelSize(R.dimen.t20dp),
                    visibleRect.top - DisplayUtils.getDimensionPixelSize(R.dimen.t63dp), 0, 0);
            scoreHint.setLayoutParams(layoutParams);
            hintViews.add(scoreHint);
        }
        scoreHint.setVisibility(View.VISIBLE);
    }

    private void hideNewQuizHint() {
        if (newQuizHint != null &&
                newQuizHint.getVisibility() == View.VISIBLE) {
            newQuizHint.setVisibility(View.GONE);
        }
    }

    private void hideScoreHint() {
        if (scoreHint != null) {
            scoreHint.setVisibility(View.GONE);
        }
    }

    private void hideNewPollHint() {
        if (newPollHint != null && newPollHint.getVisibility() == View.VISIBLE) {
            newPollHint.setVisibility(View.GONE);
            // The layout listener only serves the poll hint, so it is removed along with the hint.
            rightIcons.removeOnLayoutChangeListener(layoutChangeListener);
        }
    }

    /**
     * Uses live id 0 when the room info or its live is missing.
     */
    private void initViewerProvider() {
        if (liveRoomInfo != null && liveRoomInfo.live != null) {
            viewerProvider = AudienceAdapter.create(getActivity(), liveRoomInfo.live.liveId.longValue());
        } else {
            viewerProvider = AudienceAdapter.create(getActivity(), 0L);
        }
    }

    /**
     * Short-circuits: the panels are tried in this order and only the first open one is closed, so
     * a back press closes one panel at a time. Returns whether a panel was closed.
     */
    private boolean dismissPanels() {
        return dismissProductPromotion() ||
                dismissAudienceProfile() ||
                dismissGiftPanel() ||
                dismissCoinPanel() ||
                dismissCaptionPanel();
    }

    /**
     * Closing the poll list puts the info panel back the way the last swipe left it.
     */
    protected boolean hidePollList() {
        if (pollListView != null &&
                pollListView.getVisibility() == View.VISIBLE) {
            pollListView.hidePolls();
            layoutController.trackVisibility(pollListView);
            if (infoPanel != null) {
                infoPanel.setVisibility(infoPanelHidden ? View.INVISIBLE : View.VISIBLE);
            }
            return true;
        }
        return false;
    }

    private boolean dismissGiftPanel() {
        View giftPanel = getGiftView();
        if (giftPanel != null && giftPanel.getVisibility() == View.VISIBLE) {
            toggleGiftPanel();
            return true;
        }
        return false;
    }

    private boolean dismissCoinPanel() {
        View coinPanel = getCoinView();
        if (coinPanel != null && coinPanel.getVisibility() == View.VISIBLE) {
            toggleCoinPanel();
            return true;
        }
        return false;
    }

    private boolean dismissCaptionPanel() {
        View captionPanel = getCaptionView();
        if (captionPanel != null && captionPanel.getVisibility() == View.VISIBLE) {
            toggleCaptionPanel();
            return true;
        }
        return false;
    }

    /**
     * Leaves compact mode before hiding the bottom bar, so the video is restored along with it.
     * Returns false when the activity is gone or the bar is not visible.
     */
    private boolean dismissProductPromotion() {

        Activity activity = getActivity();
        if (LiveUtils.isActivityAlive(activity)) {
            View root = activity.findViewById(rootId);

            if (root != null &&
                    root.findViewById(R.id.product_promotion_bottom_bar_root) != null &&
                    root.findViewById(R.id.product_promotion_bottom_bar_root).getVisibility() == View.VISIBLE) {
                exitCompactMode();

                root.findViewById(R.id.product_promotion_bottom_bar_root).setVisibility(View.GONE);
                return true;
            }
        }

        return false;
    }

    /**
     * Hides the profile through toggleAudienceProfile with a null viewer, which slides it down,
     * and then hides the mask.
     */
    private boolean dismissAudienceProfile() {
        Activity activity = getActivity();
        if (LiveUtils.isActivityAlive(activity)) {
            View root = activity.findViewById(rootId);

            View profilePopup = getProfileView();
            if (profilePopup != null && profilePopup.getVisibility() == View.VISIBLE) {
                toggleAudienceProfile((Live.Viewer) null);

                if (root.findViewById(R.id.audience_profile_popup_mask) != null) {
                    root.findViewById(R.id.audience_profile_popup_mask).setVisibility(View.GONE);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Closes the keyboard and the other panels first, and a null viewer only slides the popup
     * down. Otherwise the profile fragment is created once and reused. A hidden popup is shown for
     * the given viewer, bound directly if added or else through arguments. A shown popup is
     * closed, so a second tap dismisses it.
     */
    private void toggleAudienceProfile(Live.Viewer viewer) {
        Activity activity = getActivity();

        hideKeyboardIfShown();
        dismissProductPromotion();
        dismissGiftPanel();
        dismissCoinPanel();

        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, R.anim.daltarex_slide_up);

        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final Animation slideDownAnimation = AnimationUtils.loadAnimation(activity, R.anim.daltarex_slide_down);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        View profilePopup = getProfileView();
        if (viewer == null && LiveUtils.isActivityAlive(activity) && profilePopup != null) {
            profilePopup.startAnimation(slideDownAnimation);
            profilePopup.setVisibility(View.INVISIBLE);
            return;
        }

        if (audienceProfile == null) {
            audienceProfile = new AudienceProfileFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.audience_profile_container, audienceProfile)
                    .commit();
            Bundle args = new Bundle();
            // The viewer is passed as its toString text, or as an empty string when it is null.
            args.putString("BaseLiveFragment_KEY_LIVE_AUDIENCE_INFO", viewer != null ? viewer.toString() : "");
            audienceProfile.setArguments(args);
        }

        if (profilePopup != null && LiveUtils.isActivityAlive(activity)) {
            View root = activity.findViewById(rootId);

            if (profilePopup.getVisibility() != View.VISIBLE) {

                profilePopup.startAnimation(slideUpAnimation);
                profilePopup.setVisibility(View.VISIBLE);
                root.findViewById(R.id.audience_profile_popup_mask).setVisibility(View.VISIBLE);
                Bundle args = new Bundle();
                args.putString("BaseLiveFragment_KEY_LIVE_AUDIENCE_INFO", viewer != null ? viewer.toString() : "");
                // A fragment that is already added gets the viewer directly, because arguments are
                // only set on a fragment that is not yet added.
                if (audienceProfile.isAdded()) {

                    audienceProfile.bindViewer(viewer);
                } else {
                    audienceProfile.setArguments(args);
                }
            } else {

                profilePopup.startAnimation(slideDownAnimation);
                profilePopup.setVisibility(View.GONE);
                root.findViewById(R.id.audience_profile_popup_mask).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes profile and gift panels left open, and turns auto-rotate back on in full-screen mode;
     * onPause turns it off.
     */
    @Override
    public void onResume() {
        super.onResume();
        dismissAudienceProfile();
        dismissGiftPanel();

        if (getUiMode() == AudienceFragment.UIMode.LIVE_FULLSCREEN) {
            layoutController.enableAutoRotate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        layoutController.disableAutoRotate();
    }

    @Override
    protected void onRefreshViewers() {
        if (topToolbar != null) {
            topToolbar.refreshViewers();
        }
    }

    /**
     * Leaving landscape comes first, then closing the poll list, then closing one panel. Returning
     * false lets the activity handle the back press.
     */
    @Override
    public boolean handleBackPressed() {
        if (layoutController.isLandscape()) {
            layoutController.exitLandscape();
            return true;
        }

        if (hidePollList()) {
            return true;
        }

        return dismissPanels();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daltarex_fragment_live_audience, container, false);
    }

    /**
     * Shared touch logic for the video area, the chat list and the landscape slide. Down records
     * the point and closes the gift panel and the keyboard. Up uses the 25 px thresholds to tell a
     * swipe from a tap, with deltaX as down minus up, so a finger moving right gives a negative
     * value. Returns true only when a swipe or a poll-list close consumed the touch.
     */
    private boolean handleTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();

                if (getGiftView() != null && getGiftView().getVisibility() == View.VISIBLE) {
                    toggleGiftPanel();
                }

                hideKeyboardIfShown();
                break;
            case MotionEvent.ACTION_UP:
                touchUpX = event.getX();
                touchUpY = event.getY();

                float deltaX = touchDownX - touchUpX;
                float deltaY = touchDownY - touchUpY;

                // A horizontal swipe slides the info panel in or out.
                if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > 25) {
                    // Example: down at x 100 and up at x 200 give deltaX -100, so a visible panel
                    // slides out. A leftward swipe slides a hidden (INVISIBLE) panel back in.
                    if (infoPanel != null) {
                        if (deltaX < 0 && infoPanel.getVisibility() == View.VISIBLE) {
                            // Both animations are cancelled so that only one runs on the panel at
                            // a time.
                            slideOutAnimation.cancel();
                            slideInAnimation.cancel();
                            infoPanel.startAnimation(slideOutAnimation);
                        } else if (deltaX > 0 && infoPanel.getVisibility() == View.INVISIBLE) {
                            slideOutAnimation.cancel();
                            slideInAnimation.cancel();
                            infoPanel.startAnimation(slideInAnimation);
                        }
                    }
                    return true;
                }

                // A tap, with both moves under 25 px, first closes an open poll list. Otherwise,
                // in portrait, it sends a flying heart and counts a like when emit accepts it.
                // With the developer status view on, it also toggles the player controls.
                if (Math.abs(deltaX) < 25 && Math.abs(deltaY) < 25) {
                    if (pollListView != null &&
                            pollListView.getVisibility() == View.VISIBLE) {
                        pollListView.hidePolls();
                        layoutController.trackVisibility(pollListView);
                        infoPanel.setVisibility(infoPanelHidden ? View.INVISIBLE : View.VISIBLE);
                        return true;
                    }
                    if (!layoutController.isLandscape() && flyingHeartView.emit()) {
                        likeControl.incrementLikes();
                    }
                    if (DaltaRexPrefs.isDeveloperShowPlayerStatusView()) {
                        togglePlayerControls();
                    }
                }

                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without room info the activity is finished, and onActivityCreated then returns early as
        // well.
        if (liveRoomInfo == null && getActivity() != null) {
            getActivity().finish();
            Log.e("LiveInteractiveFragment", "mLiveRoomInfo is null ");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (liveRoomInfo == null) {
            return;
        }
        final View root = getView();
        if (root == null) {
            return;
        }

        // On down, any touch on the root toggles the player controls, closes panels and leaves
        // compact mode. The listener returns productPanelOpen as read before these calls, so it
        // consumes the touch only when the product panel was open.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = productPanelOpen;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    togglePlayerControls();
                    dismissPanels();

                    exitCompactMode();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }

                return ret;
            }
        });

        // Starts in full screen; setUiMode changes the mode later.
        uiMode = AudienceFragment.UIMode.LIVE_FULLSCREEN;

        ScrollView videoAreaScroll = (ScrollView) root.findViewById(R.id.video_area_scroll);
        if (videoAreaScroll != null) {
            // Returning true keeps the ScrollView's own touch handling from running, so the area
            // never scrolls by touch. Every event still closes panels and leaves compact mode.
            videoAreaScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        hideKeyboardIfShown();
                    }

                    dismissPanels();

                    handleTouch(v, event);
                    exitCompactMode();
                    return true;
                }
            });
        }

        rightIcons = root.findViewById(R.id.right_icons);
        captionTextView = (TextView) root.findViewById(R.id.daltarex_caption_text);
        captionBackgroundView = (TextView) root.findViewById(R.id.daltarex_caption_text_background);
        // A scrolling movement method lets the caption view scroll within its own bounds.
        captionTextView.setMovementMethod(new ScrollingMovementMethod());
        videoDebugTextView = (TextView) root.findViewById(R.id.daltarex_video_debug_text);
        captionDebugTextView = (TextView) root.findViewById(R.id.daltarex_caption_debug_text);

        // The video and caption debug overlays are shown only in developer mode.
        if (DeveloperUtils.isDeveloperMode()) {
            videoDebugTextView.setVisibility(View.VISIBLE);
            captionDebugTextView.setVisibility(View.VISIBLE);
        }

        // The room's high-latency flag, false when the room or its live is missing, is passed to
        // the player. startLiveSession reads it again to pick the quality monitor.
        boolean highLatency = liveRoomInfo != null &&
                liveRoomInfo.live != null ? liveRoomInfo.live.highLatency : false;
        livePlayer = LivePlayer.create(getActivity(),
                (AspectRatioFrameLayout) root.findViewById(R.id.video_frame),
                this, highLatency, LivePlayers.getPlayerLogger());
        livePlayer.setCropMode(LivePlayer.CropMode.CENTER_INSIDE_MODE);
        livePlayer.setOverlayView(root.findViewById(R.id.live_container));
        livePlayer.attachControls(root.findViewById(R.id.status_view), DaltaRexPrefs.isDeveloperShowPlayerStatusView());

        infoPanel = root.findViewById(R.id.info_panel);

        // Slide-out marks the panel hidden only when it ends, and slide-in marks it shown when it
        // starts, so the panel stays visible for the whole animation in both directions.
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_right_out);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                infoPanelHidden = true;
                if (infoPanel != null) {
                    infoPanel.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_right_in);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                infoPanelHidden = false;
                if (infoPanel != null) {
                    infoPanel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Must run before the top toolbar is built, because the toolbar takes the viewer provider.
        initViewerProvider();

        pollListView = (PollRecyclerView) root.findViewById(R.id.pollingList);

        productPanelContainer = root.findViewById(R.id.skuPanelContainer);
        productImageView = (ImageView) root.findViewById(R.id.skuThumbnail);

        topToolbar = new TopToolbar(getActivity(),
                root.findViewById(R.id.live_top_toolbar),
                viewerProvider, liveRoomInfo, "");
        closeButtonContainer = root.findViewById(R.id.live_close_container);
        brandLogoView = (ImageView) root.findViewById(R.id.brand_logo);

        playerControls = new PlayerControlsHolder(getActivity(),
                root.findViewById(R.id.controls_root), livePlayer);
        likeControl = new LikeControl(getActivity(), root.findViewById(R.id.like_container));
        chatWindow = root.findViewById(R.id.chat_window);
        if (chatWindow != null) {
            View recyclerView = chatWindow.findViewById(R.id.chat_window_recycler);
            if (recyclerView != null) {
                recyclerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return handleTouch(v, event);
                    }
                });
            }
        }

        // Tapping a chat message builds a viewer from the message tag's sender id, name and extra
        // avatar text, and toggles that viewer's profile.
        freeTextHolder = new LiveFreeTextViewHolder(getActivity(), chatWindow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveFreeTextViewHolder.TextMessage tm = (LiveFreeTextViewHolder.TextMessage) v.getTag();
                Live.Viewer viewer = new Live.Viewer();
                viewer.userId = Long.valueOf(tm.senderId);
                viewer.displayName = tm.sender;
                viewer.avatarUrl = tm.extra;

                toggleAudienceProfile(viewer);
            }
        });

        paidTextPresenter = new LiveMessageOverlay(root.findViewById(R.id.paid_text_container), new ViewerHolder.ViewerListener() {
            @Override
            public void onViewerClick(Live.Viewer viewer) {
                toggleAudienceProfile(viewer);
            }
        });

        chatMessageBar = new ChatInputController(getActivity(),
                root.findViewById(R.id.chat_message_bar), liveRoomInfo, chatVisibilityListener);
        gestureHintView = (TextView) root.findViewById(R.id.cameraGestureHintTextView);
        resumePanel = root.findViewById(R.id.live_resume_panel);
        View liveContainer = root.findViewById(R.id.live_container);
        trainingSlide = (TrainingSlideView) root.findViewById(R.id.trainingSlide);

        // The slide panel groups the views that move when a training slide shows. showSlide and
        // the picture-in-picture callback show and hide it.
        this.slidePanel = new TrainingSlideAnimator.Builder()
                .setHintView(closeButtonContainer)
                .setDividerView(brandLogoView)
                .setBottomView(trainingSlide)
                .setImageView(liveContainer)
                .setButtonView(productPanelContainer)
                .setHolder(freeTextHolder)
                .build();

        // The bottom toolbar is built asynchronously when the point check answers, so it can be
        // null for some time; many methods check for that.
        initBottomToolbar(root);

        setupGiftFragment();
        setupCoinFragment();
        // Stopping first shuts down any previous executor and releases dispatcher bindings, so the
        // session starts with fresh loops.
        stopLiveSession();
        startLiveSession();
        loadProductCabinet();
        computeScrollOffset();

        // Built after the session starts. Its picture-in-picture callback hides the slide panel on
        // enter, and on exit closes panels and brings captions back.
        layoutController = new PipController.PipBuilder()
                .setActivity(getActivity())
                .setParentView(root)
                .setContentFrame(liveContainer)
                .setHintContainer(infoPanel)
                .setTrainingSlideView(trainingSlide)
                .setTitleView(captionTextView)
                .setSubtitleView(captionBackgroundView)
                .setToggleContainer(root.findViewById(R.id.live_train_slide_fullscreen_btn))
                .setPipCallback(new PipController.PipCallback() {
                    @Override
                    public void onEnterPip() {
                        trainingSlide.hideLeaveMsg();
                        slidePanel.hide();
                    }

                    @Override
                    public void onExitPip() {
                        dismissPanels();
                        dismissCaptionPanel();
                        if (captionEnabled && captionSelected) {
                            setCaptionViews(true);
                        }
                    }
                })
                .build();
        // The chat window, bottom toolbar and like container are registered with the controller's
        // visibility tracking.
        layoutController.trackVisibility(
                chatWindow,
                root.findViewById(R.id.live_bottom_toolbar),
                root.findViewById(R.id.like_container)
        );
        // Touches on the slide count as video touches only in landscape; in portrait they pass
        // through.
        trainingSlide.setImageViewOnTouchEvent(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (layoutController.isLandscape()) {
                    return handleTouch(v, event);
                }

                return false;
            }
        });

        // If the chat bar is open in full screen, the overlays are restored and the chat bar's
        // listener is replaced by one that runs the product click once the keyboard hides.
        // Otherwise the click runs at once. The one-shot listener stays until
        // setUiMode(LIVE_FULLSCREEN) sets chatVisibilityListener again.
        productPanelContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View b) {
                if (uiMode == AudienceFragment.UIMode.LIVE_FULLSCREEN &&
                        chatMessageBar.isVisible()) {
                    chatVisibilityListener.onHidden();
                    chatMessageBar.setVisibilityListener(new ChatInputController.ChatVisibilityListener() {
                        @Override
                        public void onHidden() {
                            productClickHandler.onClick(b);
                        }

                        @Override
                        public void onShown() {
                        }
                    });

                    layoutController.hideKeyboard();
                } else {
                    productClickHandler.onClick(b);
                }
            }
        });
    }

    /**
     * Shows or hides the caption text and its background together.
     */
    private void setCaptionViews(boolean enabled) {
        if (captionTextView != null) {
            captionTextView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        if (captionBackgroundView != null) {
            captionBackgroundView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cancels a pending clear and a running pop before showing the new text, so an older hint's
     * end cannot clear it. The pop lasts 300 ms, and the text is cleared 1 s after the pop ends.
     */
    private void showGestureHint(CharSequence hint) {
        mainHandler.removeCallbacks(clearGestureHint);

        gestureHintView.setText(hint);
        cancelAnimator(hintAnimator);
        hintAnimator = ViewAnimationUtils.animatePop(gestureHintView, 300L);
        hintAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hintAnimator = null;
                mainHandler.postDelayed(clearGestureHint, 1000L);
            }
        });

        hintAnimator.start();
    }

    /**
     * Listeners are removed before cancel, because Animator.cancel also calls onAnimationEnd.
     * Without that, the old listener would null hintAnimator and post a clear.
     */
    private void cancelAnimator(Animator animator) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    /**
     * Computed only while the offset is still 0, so the first measured screen height is kept.
     */
    private void computeScrollOffset() {
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            if (videoAreaOffset == 0) {
                videoAreaOffset = -size.y * 0.3f;
            }
        }
    }

    /**
     * Closes other panels first. The first call builds the product panel, which enters compact
     * mode. Later calls flip the bottom bar between shown with compact mode and hidden with the
     * video restored. A non-null skuPicker marks that the panel exists.
     */
    private void toggleProductPanel(Live.GetStaticLiveInfoResponse result) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        View root = activity.findViewById(R.id.product_promotion_bottom_bar_root);

        dismissPanels();
        if (skuPicker == null) {
            setupProductPanel(result);
        } else {
            if (root != null &&
                    root.getVisibility() == View.VISIBLE) {
                exitCompactMode();
                root.setVisibility(View.GONE);
            } else {
                enterCompactMode();

                if (root != null) {
                    root.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Does nothing without a logo address. It records VISIBLE in brandLogoVisibility so
     * full-screen mode can restore the logo after floating.
     */
    private void showBrandLogo(Live.GetStaticLiveInfoResponse result) {
        if (result == null || TextUtils.isEmpty(result.brandLogo)) {
            return;
        }

        try {
            View root = getView();
            if (root != null) {
                ImageView brandLogoView = (ImageView) getView().findViewById(R.id.brand_logo);
                brandLogoView.setImageURI(Uri.parse(result.brandLogo));
                brandLogoVisibility = View.VISIBLE;
                brandLogoView.setVisibility(View.VISIBLE);

            }
        } catch (Throwable t) {
            // The brand logo is optional; failures are ignored.
        }
    }

    /**
     * The toolbar is made when the point check answers, which may come after the static info: its
     * gift button then follows the info kept here.
     */
    private void updateGiftButton(Live.GetStaticLiveInfoResponse result) {
        // A null response or a null flag leaves the cached info and the button as they are.
        if (result == null || result.enableGift == null) return;
        giftInfo = result;
        if (bottomToolbar != null) {
            bottomToolbar.animateButtonVisibility(LiveBottomToolbarViewHolder.Button.Gift, result.enableGift.booleanValue());
        }
    }

    /**
     * Fetches the static info, caches it for look changes and registers slide addresses. It then
     * replays the history on the main thread through the activity's hangup filter. Because it is
     * called from the join reply, the host history is applied after joining.
     */
    private void loadStaticInfo() {
        NetworkLive.getStaticLiveInfo(liveRoomInfo.live.liveId)
                .then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        handleResponse((Live.GetStaticLiveInfoResponse) result);
                    }

                    protected void handleResponse(final Live.GetStaticLiveInfoResponse response) {
                        staticLiveInfo = response;
                        registerSlideUrls(response);

                        final HangupFilters.HangupFilter filter = HangupFilters.forActivity(getActivity());
                        FutureUtils.attachOn(
                                Futures.immediateFuture(null),
                                HangupFilters.wrapCallback(filter, new FutureCallback<Object>() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        if (response != null) {
                                            replayHistory(response.historyMsg);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        onError(-2147483647);
                                        Log.d("LiveInteractiveFragment", "", t);
                                    }
                                }),
                                CallingThread.MAIN
                        );
                    }
                });
    }

    /**
     * Replays stored host commands in order: chat switches, slides and look changes. Chat goes
     * through setChatEnabled with fromHistory set, so no toast appears. A later entry overrides an
     * earlier one: [chat off, chat on] ends with chat on. Unlike the live handler, a look change
     * here preloads try-look and never enters floating mode.
     */
    private void replayHistory(List<Live.GetStaticLiveInfoResponse.HistoryMsg> historyMsg) {

        if (CollectionUtils.isEmpty(historyMsg)) {
            return;
        }
        for (Live.GetStaticLiveInfoResponse.HistoryMsg msg :
                historyMsg) {
            // Only host entries that carry data are applied; all others are skipped.
            if (!"host".equals(msg.type) || null == msg.data) {
                continue;
            }
            if (MessageDispatcher.HostMessageAction.fromAction(msg.data.action) == MessageDispatcher.HostMessageAction.ENABLE_CHAT) {
                if (msg.data.info != null) {
                    setChatEnabled(msg.data.info.enableChat, true);
                }
            } else if (MessageDispatcher.HostMessageAction.fromAction(msg.data.action) == MessageDispatcher.HostMessageAction.CHANGE_SLIDE) {
                if (msg.data.info != null) {
                    showSlide(msg.data.info.fileId);
                }
            } else if (MessageDispatcher.HostMessageAction.fromAction(msg.data.action) == MessageDispatcher.HostMessageAction.CHANGE_LOOK) {
                toggleProductPanel(staticLiveInfo);
                showBrandLogo(staticLiveInfo);
                if (PackageUtils.isYmkFlavor()) {
                    if (isBrandLive) {
                        bottomToolbar.animateButtonVisibility(LiveBottomToolbarViewHolder.Button.TryLook, false);
                        registerSlideUrls(staticLiveInfo);
                    } else {
                        final boolean hasLook = !TextUtils.isEmpty(lookGuid);
                        bottomToolbar.animateButtonVisibility(LiveBottomToolbarViewHolder.Button.TryLook, hasLook);
                        updateTryLookNotice(lookGuid + liveRoomInfo.live.liveId);
                        if (hasLook && audienceListener != null) {
                            audienceListener.preloadTryLook();
                        }
                    }
                }
            }
        }
    }

    /**
     * A file id other than null or -1 activates the layout controller and loads the slide from
     * slideUrls. A result other than -1 shows the slide panel unless the window is floating, and
     * load errors are dropped. A missing id hides the panel unless the controller is already
     * active.
     */
    @SuppressLint("CheckResult")
    private void showSlide(Long fileId) {
        if (fileId != null && fileId.longValue() != -1L) {
            layoutController.activate();
            trainingSlide.loadSlide(slideUrls.get(fileId.longValue()))
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleSlideResult((Integer) o);
                        }

                        protected void handleSlideResult(Integer slideResult) throws Exception {
                            if (slideResult.intValue() != -1 && AudienceFragment.UIMode.LIVE_FLOATING_WINDOW != uiMode) {
                                slidePanel.show();
                            }
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleSlideError((Throwable) o);
                        }

                        protected void handleSlideError(Throwable e) throws Exception {
                        }
                    });
        } else if (!layoutController.isActive()) {
            slidePanel.hide();
        }
    }

    /**
     * Separate static-info fetch for the shop side that stores the skus and the survey URL. Then,
     * on the main thread, it registers slides, shows the logo and updates the gift button. It
     * shows a product cabinet when product ids exist, or else a shop cabinet when shop info
     * exists.
     */
    private void loadProductCabinet() {
        NetworkLive.getStaticLiveInfo(liveRoomInfo.live.liveId)
                .then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        handleResponse((Live.GetStaticLiveInfoResponse) result);
                    }

                    protected void handleResponse(final Live.GetStaticLiveInfoResponse response) {
                        final HangupFilters.HangupFilter filter = HangupFilters.forActivity(getActivity());
                        skuList = response.skus;
                        surveyUrl = response.surveyUrl;
                        FutureUtils.attachOn(
                                Futures.immediateFuture(null),
                                HangupFilters.wrapCallback(filter, new FutureCallback<Object>() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        registerSlideUrls(response);
                                        showBrandLogo(response);
                                        updateGiftButton(response);
                                        if (!CollectionUtils.isEmpty(response.productIds)) {
                                            showProductCabinet(response);
                                        } else if (!CollectionUtils.isEmpty(response.shopInfo)) {
                                            showShopCabinet(response);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        onError(-2147483647);
                                        Log.d("LiveInteractiveFragment", "", t);
                                    }
                                }),
                                CallingThread.MAIN
                        );
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        super.onError(error);
                    }

                    // In the product cabinet, a POST action closes panels, leaves compact mode,
                    // asks for sharing and hands the product text to the click listener with the
                    // "Broadcast_Room" source. The shop button opens or closes the product panel
                    // with this same response.
                    private void showProductCabinet(final Live.GetStaticLiveInfoResponse response) {
                        productCabinet = new ProductPromotionCabinetFragment();
                        Bundle args = new Bundle();
                        args.putString("BaseLiveFragment_KEY_LIVE_ROOM_INFO", liveRoomInfo.toString());
                        args.putString("BaseLiveFragment_KEY_LIVE_SHOP_INFO", response.toString());
                        productCabinet.setArguments(args);
                        productCabinet.setProductClickListener(new BaseProductFragment.OnProductClickListener() {
                            @Override
                            public void onProductActionClick(View view, QueryProductByLookResponse queryProductResponse,
                                                        BaseProductFragment.OnProductClickListener.ActionType value) {
                                if (queryProductResponse == null) {
                                    return;
                                }
                                switch (value) {

                                    case POST:
                                        dismissPanels();
                                        exitCompactMode();

                                        actionCallback.onShareRequested("Broadcast_Room");
                                        productClickListener.onProductClicked(view, queryProductResponse.toString(),
                                                "Broadcast_Room");
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void onProductSelected(QueryProductByLookResponse queryProductResponse) {
                            }
                        });
                        productCabinet.setShopClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                productListIconClickListener.onProductListIconClicked(v);
                                toggleProductPanel(response);
                            }
                        });
                        // Committed now, allowing state loss, so the cabinet is attached before
                        // this callback returns.
                        getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.product_promotion_cabinet_container, productCabinet)
                                .commitNowAllowingStateLoss();
                    }

                    // In the shop cabinet, a click leaves compact mode and opens the first shop
                    // entry's url through the product click listener.
                    private void showShopCabinet(final Live.GetStaticLiveInfoResponse response) {
                        productCabinet = new ProductPromotionCabinetFragment();
                        getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.product_promotion_cabinet_container, productCabinet)
                                .commit();
                        Bundle args = new Bundle();
                        args.putString("BaseLiveFragment_KEY_LIVE_ROOM_INFO", liveRoomInfo.toString());
                        args.putString("BaseLiveFragment_KEY_LIVE_SHOP_INFO", response.toString());
                        productCabinet.setArguments(args);
                        productCabinet.setCabinetClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitCompactMode();

                                if (response.shopInfo != null) {
                                    productClickListener.onProductClicked(v, response.shopInfo.get(0).url,
                                            "Broadcast_Room");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Maps each slide's file id to its domain and path joined as plain text: domain "D/" and path
     * "s1" give "D/s1". Slides without a file id are skipped, and a later call overwrites an
     * existing id.
     */
    private void registerSlideUrls(Live.GetStaticLiveInfoResponse result) {
        if (result.slideInfo != null && result.slideInfo.slides != null) {
            String slideUrl = result.slideInfo.domain;
            for (Live.GetStaticLiveInfoResponse.Slide slide : result.slideInfo.slides) {
                if (slide.fileId != null) {
                    slideUrls.put(slide.fileId, slideUrl + slide.path);
                }
            }
        }
    }

    /**
     * Builds the product list panel from the static info and enters compact mode. The container is
     * 60% of the screen height plus 45 dp, aligned to the bottom. A 2000 px screen at 3 px per dp
     * gives 1200 + 135 = 1335 px.
     */
    private void setupProductPanel(Live.GetStaticLiveInfoResponse result) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        enterCompactMode();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().heightPixels * 0.6f +
                        getResources().getDimensionPixelSize(R.dimen.t45dp)));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        activity.findViewById(R.id.product_promotion_bottom_bar_container).setLayoutParams(lp);

        skuPicker = new ProductPromotionBottomBarFragment();
        productList = new LiveShoppingListFragment();
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.product_promotion_bottom_bar_container, productList)
                .commit();
        Bundle args = new Bundle();
        args.putString("BaseLiveFragment_KEY_LIVE_SHOP_INFO", result.toString());
        args.putString("BaseLiveFragment_KEY_LIVE_ROOM_INFO", liveRoomInfo.toString());
        productList.setArguments(args);
        // In the list, POST shares with the list source and BUY_NOW opens the product with the
        // buy-now source. Selecting a product enters floating mode with a product intent and sets
        // the floating UI mode.
        productList.setOnProductClickListener(new BaseProductFragment.OnProductClickListener() {
            @Override
            public void onProductActionClick(View view, QueryProductByLookResponse queryProductResponse,
                                        BaseProductFragment.OnProductClickListener.ActionType value) {
                if (queryProductResponse == null) {
                    return;
                }
                switch (value) {

                    case POST:
                        actionCallback.onShareRequested("Broadcast_Room_List");
                        productClickListener.onProductClicked(view,
                                queryProductResponse.toString(), "Broadcast_Room_List");
                        break;
                    case BUY_NOW:
                        productClickListener.onProductClicked(view, queryProductResponse.toString(),
                                "Broadcast_Room_List_Buy_Now");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onProductSelected(QueryProductByLookResponse queryProductResponse) {
                if (liveRoomListener != null) {
                    liveRoomListener.onEnterFloatingMode(buildProductIntent(queryProductResponse));
                }
                setUiMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
                actionCallback.onShareRequested("Broadcast_Room_List");
            }
        });

        if (CollectionUtils.isEmpty(result.historyMsg)) {
            return;
        }
        // Only the first product change in the history is replayed.
        for (Live.GetStaticLiveInfoResponse.HistoryMsg msg :
                result.historyMsg) {
            if (!"host".equals(msg.type) || null == msg.data) {
                continue;
            }
            if (MessageDispatcher.HostMessageAction.fromAction(msg.data.action) == MessageDispatcher.HostMessageAction.CHANGE_PRODUCT) {
                productList.setHistoryMsg(msg);
                break;
            }
        }
    }

    /**
     * When the activity for request code 48179 returns OK with data, polls are refetched. Passing
     * null tells refreshPollState there is no new-poll message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 48179 && data != null
                && resultCode == Activity.RESULT_OK && pollAdapter != null) {
            refreshPollState(null);
        }
    }

    // Shrinks the video area to make room for the product panel.
    private void enterCompactMode() {
        // Sets productPanelOpen and the compact top toolbar at once. The root turns black as the
        // scale animation starts, and the video area moves to videoAreaOffset when it ends.
        final Activity activity = getActivity();
        if (!LiveUtils.isActivityAlive(activity)) {
            return;
        }
        productPanelOpen = true;
        if (infoPanel != null) {
            infoPanel.setVisibility(View.INVISIBLE);
        }
        topToolbar.setMode(LiveTopToolbarViewHolder.Mode.COMPACT);
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                activity.findViewById(rootId).setBackgroundColor(DisplayUtils.getColor(R.color.daltarex_color_black));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                activity.findViewById(R.id.video_area_scroll)
                        .setY(videoAreaOffset);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
        AudienceFragment.PanelAnimator.animateScaleIn(activity.findViewById(R.id.video_area_scroll), slideFraction, listener);
    }

    /**
     * Does nothing unless the panel is open, so repeated calls have no effect. It undoes
     * enterCompactMode and turns the root transparent as the slide animation starts.
     */
    private void exitCompactMode() {
        final Activity activity = getActivity();
        if (!LiveUtils.isActivityAlive(activity)) {
            return;
        }
        if (productPanelOpen) {
            productPanelOpen = false;
            if (infoPanel != null) {
                infoPanel.setVisibility(View.VISIBLE);
            }
            topToolbar.setMode(LiveTopToolbarViewHolder.Mode.LIVE_AUDIENCE);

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

            AudienceFragment.PanelAnimator.animateSlideIn(activity.findViewById(R.id.video_area_scroll), listener);
        }
    }

    /**
     * Releases earlier bindings, then wires the chat holder, paid-text overlay, caption callback,
     * activity and host listener. A no-op heart unit serves until the join succeeds. On success
     * the static info loads, the dispatcher connects, a message heart unit replaces the no-op one
     * and the buffer poller starts. A failed join is only logged.
     */
    private void subscribeMessages() {
        final MessageDispatcher dispatcher = MessageDispatcher.getInstance();

        dispatcher.release();

        dispatcher.setFreeTextViewHolder(freeTextHolder);
        dispatcher.setGiftPanel(paidTextPresenter);
        dispatcher.setCaptionListener(captionCallback);

        dispatcher.bindActivity(getActivity());
        dispatcher.setHostListener(this);

        flyingHeartView = new FlyingHeartUnit.NoopParticleUnit(getActivity());
        layoutController.setFlyingHeart(flyingHeartView);
        dispatcher.setHeartAnimator(flyingHeartView);

        final long liveId = liveRoomInfo.live.liveId;
        FutureUtils.attach(
                joinLive(),
                new FutureCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleJoinResponse((Live.JoinLiveResponse) result);
                    }

                    protected void handleJoinResponse(Live.JoinLiveResponse result) {
                        loadStaticInfo();
                        dispatcher.connect(String.valueOf(liveId), result);

                        flyingHeartView = new FlyingHeartUnit.MessageParticleUnit(getActivity());
                        dispatcher.setHeartAnimator(flyingHeartView);

                        // Captions start only with the preference on, a live caption block in the
                        // reply, and a language block present.
                        if (DaltaRexPrefs.isCaptionEnabled() &&
                                result != null && result.speechCaption != null && result.speechCaption.live != null) {
                            speechLanguages = result.speechCaption.live.langs;

                            speechCaption = result.speechCaption;
                            if (speechCaption.lang != null) {
                                captionEnabled = true;
                                // A language chosen earlier replaces the reply's default before
                                // connecting.
                                if (!TextUtils.isEmpty(captionLanguage)) {
                                    speechCaption.lang.def = captionLanguage;
                                }
                                setCaptionVisible(captionEnabled, captionSelected);
                                MessageDispatcher.getInstance()
                                        .connectSystemChannel(speechCaption.captionDownloadUrl, speechCaption.lang.def, String.valueOf(speechCaption.offset));
                                onCaptionLanguageReady();
                                if (captionFragment != null) {
                                    captionFragment.setCaptionListener(LiveInteractiveFragment.this);
                                }
                            }
                        }
                        // The poller starts here and is stopped in pauseForBackground.
                        PfCommon.postToMainThreadDelayed(bufferPoller, 500L);

                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.d("LiveInteractiveFragment", "", t);
                    }
                });
    }

    /**
     * Attaches the gift panel with the room info as text, and gives the chat bar a listener with
     * no behaviour.
     */
    private void setupGiftFragment() {
        giftFragment = new GiftPanelPagerFragment();
        Bundle args = new Bundle();
        args.putString("ARG_LIVE_ROOM_INFO", liveRoomInfo.toString());
        giftFragment.setArguments(args);
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.gift_fragment, giftFragment)
                .commit();
        chatMessageBar.setListener(new ChatInputController.NoOpChatListener() {
        });
    }

    private void setupCoinFragment() {
        coinFragment = new CoinFragment();
        Bundle args = new Bundle();
        args.putString("ARG_LIVE_ROOM_INFO", liveRoomInfo.toString());
        coinFragment.setArguments(args);
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.coin_fragment, coinFragment)
                .commit();
    }

    /**
     * Builds the bottom toolbar once the point check answers; nothing happens when there is no
     * callback or no future. A brand live with a nonzero brand user id gets TRAINING_AUDIENCE.
     * Otherwise a Training live gets PRACTICE_AUDIENCE, and any other live gets LIVE_AUDIENCE with
     * points or LIVE_AUDIENCE_NO_POINT without. A failed check uses the no-point mode.
     */
    private void initBottomToolbar(final View rootView) {
        if (actionCallback == null || actionCallback.queryPointEnabled() == null) {
            return;
        }
        FutureUtils.attach(
                actionCallback.queryPointEnabled(),
                new FutureCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleLoginState((Boolean) result);
                    }

                    protected void handleLoginState(Boolean pointEnabled) {
                        final LiveBottomToolbarViewHolder.Mode mode1 =
                                pointEnabled.booleanValue() ? LiveBottomToolbarViewHolder.Mode.LIVE_AUDIENCE :
                                        LiveBottomToolbarViewHolder.Mode.LIVE_AUDIENCE_NO_POINT;
                        final LiveBottomToolbarViewHolder.Mode mode2 =
                                NetworkLive.Types.Training.value.equals(liveRoomInfo.live.type) ? LiveBottomToolbarViewHolder.Mode.PRACTICE_AUDIENCE
                                        : mode1;
                        final LiveBottomToolbarViewHolder.Mode mode =
                                (liveRoomInfo.live.brandUserId != null
                                        && liveRoomInfo.live.brandUserId.longValue() != 0L)
                                        && NetworkLive.Types.Brand.value.equals(liveRoomInfo.live.type) ?
                                        LiveBottomToolbarViewHolder.Mode.TRAINING_AUDIENCE
                                        : mode2;
                        bottomToolbar = new BottomToolbar(getActivity(),
                                rootView.findViewById(R.id.live_bottom_toolbar),
                                mode);
                        // Applies the gift info cached when the static info answered first.
                        updateGiftButton(giftInfo);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        bottomToolbar = new BottomToolbar(getActivity(),
                                rootView.findViewById(R.id.live_bottom_toolbar),
                                LiveBottomToolbarViewHolder.Mode.LIVE_AUDIENCE_NO_POINT);
                        updateGiftButton(giftInfo);
                    }
                }
        );
    }

    /**
     * Opening closes the product panel and the profile, slides the panel up and hides the chat
     * window when the slide ends. It also hides the toolbar and the like control, and schedules
     * the 5 s auto-close. Closing cancels that auto-close, slides the panel down and restores
     * them.
     */
    private void toggleGiftPanel() {
        View giftPanel = getGiftView();
        if (giftPanel == null) {
            return;
        }
        if (giftPanel.getVisibility() != View.VISIBLE) {
            dismissProductPromotion();

            dismissAudienceProfile();

            Animation bottomUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_up);
            bottomUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    freeTextHolder.setChatWindowVisible(false, true);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            giftPanel.startAnimation(bottomUpAnimation);
            giftPanel.setVisibility(View.VISIBLE);

            giftFragment.setUserVisibleHint(true);
            bottomToolbar.setVisible(false);
            likeControl.setVisible(false);
            scheduleHidePanels(5000);
        } else {
            uiHandler.removeCallbacks(autoHidePanels);
            Animation bottomDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_down);
            bottomDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    freeTextHolder.setChatWindowVisible(true, true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            giftPanel.startAnimation(bottomDownAnimation);
            giftPanel.setVisibility(View.INVISIBLE);
            bottomToolbar.setVisible(true);
            likeControl.setVisible(true);
        }
    }

    /**
     * The caption's language (the one chosen earlier, else the live's default) is set: a caption
     * in a language spoken in the live grows at the bottom, others start at the top.
     */
    private void onCaptionLanguageReady() {
        // A null language list counts as no match.
        captionMatchesLanguage = speechLanguages != null && speechLanguages.contains(speechCaption.lang.def);
        captionTextView.setGravity(captionMatchesLanguage ?
                Gravity.BOTTOM :
                Gravity.START | Gravity.TOP);
    }

    /**
     * The loop stops at the first language equal to the choice; with no match it ends false, and
     * an empty list leaves the previous value. Captions are then marked selected, and the offset
     * for the current position is loaded.
     */
    @Override
    public void onLanguageSelected(String lang) {
        captionLanguage = lang;

        for (String candidate : speechLanguages) {

            captionMatchesLanguage = !TextUtils.isEmpty(captionLanguage) && captionLanguage.equals(candidate);
            if (captionMatchesLanguage) {
                break;
            }
        }
        captionTextView.setGravity(captionMatchesLanguage ?
                Gravity.BOTTOM :
                Gravity.START | Gravity.TOP);
        captionSelected = true;
        long liveId = liveRoomInfo.live.liveId;
        final PlayerController player = livePlayer.createDebugHelper();
        if (player != null) {
            loadCaptionOffset(player, liveId);
        }
    }

    /**
     * For a spoken language, the offset is the static info's prefix joined with its offset text,
     * with a 15 s sync pause. Otherwise the server returns the offset for the current video time,
     * with a 10 s pause. The pause starts at once while the request is out, and a caption arriving
     * in step ends it early.
     */
    private void loadCaptionOffset(final PlayerController player, long liveId) {
        if (captionMatchesLanguage) {
            NetworkLive.getStaticLiveInfo(liveId)
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            handleCaptionInfo((Live.GetStaticLiveInfoResponse) result);
                        }

                        protected void handleCaptionInfo(Live.GetStaticLiveInfoResponse response) {
                            if (response != null && response.speechCaption != null && response.speechCaption.live != null) {
                                final Live.SpeechCaption.CaptionLive captionLive = response.speechCaption.live;
                                String offset = captionLive.prefix + captionLive.offset;
                                MessageDispatcher.getInstance()
                                        .connectSystemChannel(speechCaption.captionDownloadUrl, captionLanguage, offset);
                                setCaptionVisible(captionEnabled, captionSelected);
                            }
                        }
                    });
            pauseForCaptionSync(15000L);
        } else {
            // The position is cast to int milliseconds for the request.
            NetworkLive.getCaptionOffsetByVideotime(liveId, (int) player.getCurrentPosition())
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            handleCaptionOffset((Live.CaptionOffsetResponse) result);
                        }

                        protected void handleCaptionOffset(Live.CaptionOffsetResponse response) {
                            MessageDispatcher.getInstance()
                                    .connectSystemChannel(speechCaption.captionDownloadUrl, captionLanguage, String.valueOf(response.captionOffset));
                            setCaptionVisible(captionEnabled, captionSelected);
                        }
                    });
            pauseForCaptionSync(10000L);
        }
    }

    /**
     * Stops caption delivery, then posts the caption view update to the main thread.
     */
    @Override
    public void onNoCaptionSelected() {
        captionSelected = false;
        MessageDispatcher.getInstance()
                .releaseSystemListeners();
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setCaptionVisible(captionEnabled, captionSelected);
            }
        });
    }

    @Override
    public void onCaptionClose() {
        dismissCaptionPanel();
    }

    /**
     * Opens when the panel is INVISIBLE, and any other state closes it. On closing, the visible
     * hint is sent to the gift fragment again if that fragment is visible.
     */
    private void toggleCoinPanel() {
        View coinPanel = getCoinView();
        if (coinPanel == null) return;
        if (coinPanel.getVisibility() == View.INVISIBLE) {
            Animation bottomUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_up);
            bottomUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            coinFragment.setUserVisibleHint(true);
            coinPanel.startAnimation(bottomUpAnimation);
            coinPanel.setVisibility(View.VISIBLE);
        } else {
            Animation bottomDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_down);
            bottomDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            coinPanel.startAnimation(bottomDownAnimation);
            coinPanel.setVisibility(View.INVISIBLE);
            if (giftFragment.isVisible()) {
                giftFragment.setUserVisibleHint(true);
            }
        }
    }

    /**
     * Opening makes the panel visible before its animation starts, and hides the chat window and
     * the captions when the slide ends. Closing brings them back.
     */
    private void toggleCaptionPanel() {
        View captionPanel = getCaptionView();
        if (captionPanel == null) {
            return;
        }

        if (captionPanel.getVisibility() != View.VISIBLE) {
            Animation bottomUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_up);
            bottomUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    freeTextHolder.setChatWindowVisible(false, true);
                    if (captionEnabled && captionSelected) {
                        setCaptionViews(false);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            captionPanel.setVisibility(View.VISIBLE);

            captionPanel.startAnimation(bottomUpAnimation);
        } else {
            Animation bottomDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.daltarex_slide_down);
            bottomDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    freeTextHolder.setChatWindowVisible(true, true);
                    if (captionEnabled && captionSelected) {
                        setCaptionViews(true);
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            captionPanel.startAnimation(bottomDownAnimation);
            captionPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the soft keyboard only when the chat bar is on screen.
     */
    private void hideKeyboardIfShown() {
        if (chatMessageBar.isShown()) {
            hideSoftInput();
        }
    }

    private void hideHints() {
        for (View view :
                hintViews) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a move from Started to Ended between two checks that both have a non-empty
     * status, and the status is stored each time. Started followed by Ended gives true once, and a
     * further Ended gives false.
     */
    private boolean hasNewQuizStatus(Live.Quiz quiz) {
        if (quiz == null || StringUtils2.isEmpty(quiz.quizStatus)) {
            return false;
        }
        boolean ret = "Started".equals(lastQuizStatus) &&
                "Ended".equals(quiz.quizStatus);
        lastQuizStatus = quiz.quizStatus;
        return ret;
    }

    /**
     * Needs the toolbar and both quiz and poll data. The score hint wins over the new-quiz hint,
     * which wins over the new-poll hint, so each reply prepares at most one hint. Both new checks
     * run before the choice, so their keys are recorded even when a higher hint wins.
     */
    private void updateActionButtons(Live.GetLiveInfoResponse result) {
        if (bottomToolbar == null || result.quiz == null || result.polls == null) {
            return;
        }

        View pollButton = bottomToolbar.getButtonView(LiveBottomToolbarViewHolder.Button.Poll);
        View quizButton = bottomToolbar.getButtonView(LiveBottomToolbarViewHolder.Button.Quiz);

        boolean hasNew = hasNewQuiz(result.quiz);
        boolean pollHasNew = hasNewPolls(result.polls);

        if (hasNewQuizStatus(result.quiz)) {
            if (quizButton != null) {
                waitForScoreLayout(quizButton);
            }
        } else if (quizButton != null && hasNew) {
            waitForQuizLayout(quizButton);
        } else if (pollButton != null && pollHasNew) {
            waitForPollLayout(pollButton);
        }
    }

    /**
     * The fields are sticky: only non-null values overwrite them, and timing and done state are
     * taken only while hasQuiz is true.
     */
    private void updateQuizState(Live.GetLiveInfoResponse result) {
        if (result == null || result.quiz == null) {
            return;
        }
        if (result.quizUrl != null) {
            quizUrl = result.quizUrl;
        }

        if (result.quiz.hasQuiz != null) {
            hasQuiz = result.quiz.hasQuiz;
        }

        if (Boolean.TRUE.equals(hasQuiz) && result.quiz.quizTiming != null) {
            quizTiming = result.quiz.quizTiming;
        }

        if (Boolean.TRUE.equals(hasQuiz) && result.quiz.doneQuiz != null) {
            doneQuiz = result.quiz.doneQuiz;
        }
    }

    /**
     * Polls live info every 15 s, counting from each reply or failure. When stopped, an immediate
     * failure is delivered, so the loop keeps ticking without a request. The network reply sets
     * survey, brand, quiz and toolbar state and completes the future. The main-thread callback
     * then updates the status, top toolbar and like count.
     */
    private void pollLiveInfo() {
        final FutureCallback futureCallback = new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                handleLiveInfo((Live.GetLiveInfoResponse) result);
            }

            protected void handleLiveInfo(Live.GetLiveInfoResponse result) {
                // The status in each reply drives resume, pause or end through
                // onLiveStatusChanged.
                onLiveStatusChanged(NetworkLive.Status.fromValue(result.status));
                topToolbar.bindLiveInfo(result);
                likeControl.updateLikeCount(result);

                scheduleNextPoll();
            }

            @Override
            public void onFailure(Throwable t) {
                scheduleNextPoll();
            }

            private void scheduleNextPoll() {
                if (scheduledExecutor.isShutdown()) {
                    return;
                }

                scheduledExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        pollLiveInfo();
                    }
                }, 15L, TimeUnit.SECONDS);
            }
        };

        if (isStopped()) {
            FutureUtils.attachOn(
                    Futures.immediateFailedFuture(
                            new RuntimeException("")),
                    HangupFilters.wrapCallback(HangupFilters.forActivity(getActivity()), futureCallback),
                    CallingThread.MAIN);
        } else {
            // The future bridges the network callback to the shared main-thread callback and to
            // the brand info loaders.
            final SettableFuture future = SettableFuture.create();
            NetworkLive.getLiveInfo(liveRoomInfo.live.liveId.longValue())
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            handleResponse((Live.GetLiveInfoResponse) result);
                        }

                        protected void handleResponse(Live.GetLiveInfoResponse response) {
                            future.set(response);
                            // A survey is offered only while one exists and is not done.
                            pollAvailable = response.hasSurvey && !response.doneSurvey;
                            isBrandLive = "Brand".equals(response.type);
                            updateQuizState(response);
                            updatePolls(response);
                            if (bottomToolbar != null) {
                                View pollButton = bottomToolbar.getButtonView(LiveBottomToolbarViewHolder.Button.Poll);
                                View quizButton = bottomToolbar.getButtonView(LiveBottomToolbarViewHolder.Button.Quiz);
                                updateVoteCount(pollButton, response.polls);
                                onLiveInfoBound(quizButton, response);
                                updateActionButtons(response);
                                layoutController.trackVisibility(pollButton);
                            }
                        }

                        @Override
                        protected void onError(int errorCode) {
                            super.onError(errorCode);
                            future.setException(new RuntimeException("error code:" + errorCode));
                        }
                    });

            // The brand's info (like images and font) is attached only until hasLoadedBrandInfo
            // is set.
            if (!hasLoadedBrandInfo.get()) {
                loadLiveInfo(future);
                loadTypeface(future);
            }

            FutureUtils.attachOn(future,
                    HangupFilters.wrapCallback(HangupFilters.forActivity(getActivity()), futureCallback),
                    CallingThread.MAIN);

        }
    }

    /**
     * Adds a key for every started, not-done poll not yet seen, and reports whether any key was
     * added. With keys ["742"] and started polls 7 and 8 in live 42, it adds "842" and returns
     * true.
     */
    private boolean hasNewPolls(ArrayList<Live.Poll> polls) {
        int oldSize = pollKeys.size();

        for (Live.Poll item : polls) {
            if ("Started".equals(item.status) && !isPollDone(item)) {

                if (isKeyUnseen("" + item.id + liveRoomInfo.live.liveId, pollKeys)) {
                    pollKeys.add("" + item.id + liveRoomInfo.live.liveId);
                }
            }
        }
        return pollKeys.size() > oldSize;

    }

    private boolean isPollDone(Live.Poll item) {
        return Defaults.orFalse(item.done);
    }

    /**
     * Hides other hints, starts following the vote button, and shows the hint and its text on the
     * next global layout. The listener removes itself only when it runs in portrait, so in
     * landscape it stays until a portrait layout.
     */
    private void waitForPollLayout(final View anchor) {
        hideHints();
        rightIcons.addOnLayoutChangeListener(layoutChangeListener);

        anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (layoutController.isLandscape()) {
                    return;
                }

                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showNewPollHint(anchor);
                showGestureHint(DisplayUtils.getString(R.string.daltarex_new_poll));
            }
        });
    }

    /**
     * Checks only a known quiz whose done flag and status are present. A started, not-done quiz
     * adds the live id once, so this returns true only the first time.
     */
    private boolean hasNewQuiz(Live.Quiz quiz) {
        if (Boolean.TRUE.equals(hasQuiz) && quiz.doneQuiz != null && quiz.quizStatus != null) {
            int oldSize = quizKeys.size();
            if (!quiz.doneQuiz && "Started".equals(quiz.quizStatus)) {
                if (isKeyUnseen(liveRoomInfo.live.liveId.toString(), quizKeys)) {
                    quizKeys.add(liveRoomInfo.live.liveId.toString());
                }
            }
            return quizKeys.size() > oldSize;
        }

        return false;
    }

    /**
     * Same as the poll wait, but with the quiz hint and its text.
     */
    private void waitForQuizLayout(final View anchor) {
        hideHints();
        rightIcons.addOnLayoutChangeListener(layoutChangeListener);

        anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (layoutController.isLandscape()) {
                    return;
                }
                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showNewQuizHint(anchor);
                showGestureHint(DisplayUtils.getString(R.string.daltarex_new_quiz));
            }
        });
    }

    /**
     * Same wait again, showing the score hint without any text.
     */
    private void waitForScoreLayout(final View anchor) {
        hideHints();
        rightIcons.addOnLayoutChangeListener(layoutChangeListener);
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (layoutController.isLandscape()) {
                    return;
                }
                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showScoreHint(anchor);
            }
        });
    }

    /**
     * Creates a new executor when needed, then starts the heartbeat, the live-info poll and the
     * viewer refresh on it. QualityMonitorV23, the only monitor that changes speed, is used when
     * captions are off, latency is normal and the API level is 23 or above. Below 23,
     * QualityMonitorV1 changes no speed, and caption or high-latency lives get
     * QualityMonitorHighLatency.
     */
    @Override
    protected void startLiveSession() {
        super.startLiveSession();

        if (scheduledExecutor == null || scheduledExecutor.isShutdown()) {
            scheduledExecutor = Executors.newScheduledThreadPool(1);
        }
        startHeartbeat(liveRoomInfo.live.liveId.longValue());
        pollLiveInfo();
        viewerProvider.startRefresh(scheduledExecutor);
        if (!Defaults.orFalse(liveRoomInfo.live.enableCaption) && !liveRoomInfo.live.highLatency) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                qualityMonitor = new QualityMonitorV23();
                Log.i("LiveQuality", "QualityMonitor: QualityMonitorV23");
            } else {
                qualityMonitor = new QualityMonitorV1();
                Log.i("LiveQuality", "QualityMonitor: QualityMonitorV1");
            }
        } else {
            qualityMonitor = new QualityMonitorHighLatency();
            Log.i("LiveQuality", "QualityMonitor: QualityMonitorHighLatency");
        }
    }

    /**
     * Shutdown stops both self-rescheduling loops, which check isShutdown, and the message
     * dispatcher is released.
     */
    @Override
    protected void stopLiveSession() {
        super.stopLiveSession();

        if (scheduledExecutor != null) {
            scheduledExecutor.shutdown();
        }

        MessageDispatcher.getInstance().release();
    }

    /**
     * Releases the player and drops a pending caption resume before the view goes. Removing the
     * listener and stopping the paid-text overlay need room info, which onActivityCreated also
     * required.
     */
    @Override
    public void onDestroyView() {
        releasePlayer();
        PfCommon.removeFromMainThread(captionSyncResume);
        super.onDestroyView();

        if (liveRoomInfo == null) {
            return;
        }
        rightIcons.removeOnLayoutChangeListener(layoutChangeListener);
        paidTextPresenter.stop();
    }

    private void refreshPlayerControls() {
        playerControls.refresh(
                livePlayer.getTrackGroups(2),
                livePlayer.getTrackGroups(1),
                livePlayer.getTrackGroups(3)
        );
    }

    /**
     * Only group 1 items select a track. The track index is the item id minus 2, so item id 5
     * selects track 3.
     */
    private boolean onMenuItemSelected(MenuItem item, int index) {
        if (livePlayer != null && item.getGroupId() == 1) {
            livePlayer.selectTrack(index, item.getItemId() - 2);
            return true;
        }

        return false;
    }

    private void togglePlayerControls() {
        setPlayerControlsVisible(!controlsVisible);
    }

    /**
     * The controls are only shown with the developer status preference on; otherwise they are
     * forced hidden.
     */
    private void setPlayerControlsVisible(boolean visible) {
        if (DaltaRexPrefs.isDeveloperShowPlayerStatusView()) {
            refreshPlayerControls();
            playerControls.showControls(visible);
            controlsVisible = visible;
        } else {
            playerControls.showControls(false);
            controlsVisible = false;
        }
    }

    /**
     * For an Ended live it leaves landscape and pauses. It also reports the ended live when the
     * error text names SocketTimeoutException and the fragment is not stopped. A Paused live shows
     * the resume panel, and every status except Ended then reaches the quality monitor, which
     * refetches the status.
     */
    @Override
    public void onLoadError(IOException e, int continueLoadError) {
        if (liveStatus == NetworkLive.Status.Ended) {
            if (layoutController.isLandscape()) {
                layoutController.exitLandscape();
            }
            if (e.getMessage() != null && e.getMessage().contains(SocketTimeoutException.class.getName()) && !isStopped()) {
                liveEndedListener.onLiveEnded(getDefaultCover());
            }
            pausePlayback();
            return;
        }
        if (liveStatus == NetworkLive.Status.Paused) {
            setPauseOverlay(true);
        }
        qualityMonitor.logLoadError(e, continueLoadError);
    }

    /**
     * Pauses when state 3 arrives with the screen off. The controls show in state 2 unless the
     * resume panel is up or the live is paused. Moves from 3 to 2 and from 2 to 3 start and end
     * the buffering timing, and the ended panel is checked afterwards.
     */
    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        if (state == 3 && isScreenOff) {
            Log.i("LiveInteractiveFragment", getClass().getName() + " Detected screen off. Stop watching.");
            pausePlayback();
        }

        if (resumePanel.getVisibility() != View.VISIBLE &&
                liveStatus != NetworkLive.Status.Paused) {
            if (state == 2) {
                setControlsVisible(true);
            } else {
                setControlsVisible(false);
            }
        } else {
            setControlsVisible(false);
        }

        if (playerState == 3 && state == 2) {
            qualityMonitor.logBufferingStart();
        } else if (playerState == 2 && state == 3) {
            qualityMonitor.logBufferingEnd();
        }
        playerState = state;

        enterEndedPanelIfNecessary();
    }

    /**
     * Watermark callbacks pass straight to the session's quality monitor.
     */
    @Override
    public void onBufferHigh() {
        qualityMonitor.handleAboveHighWatermark();
    }

    @Override
    public void onBufferLow() {
        qualityMonitor.handleBelowLowWatermark();
    }

    @Override
    public void onBufferReconnect() {
        qualityMonitor.handleAboveReconnectWatermark();
    }

    @Override
    public void onBufferNormal() {
        qualityMonitor.handleNormalWatermark();
    }

    // Retries joining up to three times with a growing timeout.
    private ListenableFuture<Live.JoinLiveResponse> joinLive() {
        // Runs the attempts inside a PromisedTask and bridges its result into a ListenableFuture;
        // errors become a RuntimeException carrying the code.
        final SettableFuture future = SettableFuture.create();
        PromisedTask<Void, Void, Live.JoinLiveResponse> task = new PromisedTask<Void, Void, Live.JoinLiveResponse>() {

            Live.JoinLiveResponse attempt() {
                // After three failed tries, with timeouts of 3, 6 and 9 s (18 s in all), the
                // fourth call fails the task.
                if (joinAttempt > 3L) {
                    fail(-2147483647);
                    return null;
                }

                try {
                    return (Live.JoinLiveResponse) NetworkLive
                            .joinLive(DaltaRex.getAccount().getToken(), liveRoomInfo.live.liveId.longValue())
                            .get(joinAttempt * 3000L, TimeUnit.MILLISECONDS);
                } catch (Throwable e) {
                    Log.i("LiveInteractiveFragment", "joinLive " + joinAttempt + ": ", e);
                    ++joinAttempt;
                    // Retries by recursion, reading the counter again for the longer timeout.
                    return attempt();
                }
            }

            @Override
            protected Live.JoinLiveResponse run(Void param) {
                joinAttempt = 1;
                return attempt();
            }
        };
        task.execute(null)
                .then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        handleJoin((Live.JoinLiveResponse) result);
                    }

                    protected void handleJoin(Live.JoinLiveResponse response) {
                        future.set(response);
                    }

                    @Override
                    protected void onError(int errorCode) {
                        future.setException(new RuntimeException("errorCode:" + errorCode));
                    }
                });

        return future;
    }

    /**
     * Tells the server the viewer left; the reply is only logged.
     */
    private void leaveLive(long liveId) {
        NetworkLive
                .leaveLive(DaltaRex.getAccount().getToken(), liveId)
                .then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        handleLeave((Live.BaseResponse) result);
                    }

                    protected void handleLeave(Live.BaseResponse result) {
                        Log.i("leave live");
                    }
                });
    }

    /**
     * Sends one heartbeat and schedules the next after the server's nextTimeout seconds, or after
     * 15 s when that value is missing or the call fails. The callback runs on the main thread
     * through the activity's hangup filter, and rescheduling stops once the executor is shut down.
     */
    private void startHeartbeat(final long liveId) {
        final SettableFuture future = SettableFuture.create();

        final FutureCallback futureCallback = new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                handleHeartbeat((Live.HeartBeatResponse) result);
            }

            protected void handleHeartbeat(Live.HeartBeatResponse result) {
                int next = result != null && result.nextTimeout != null ? result.nextTimeout.intValue() : 15;

                scheduleHeartbeat(next);
            }

            @Override
            public void onFailure(Throwable t) {
                scheduleHeartbeat(15);
            }

            private void scheduleHeartbeat(int delaySecond) {
                if (scheduledExecutor.isShutdown()) {
                    return;
                }

                scheduledExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        startHeartbeat(liveId);
                    }
                }, delaySecond, TimeUnit.SECONDS);
            }
        };

        NetworkLive
                .heartBeat(DaltaRex.getAccount().getToken(), liveId)
                .then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        handleHeartbeat((Live.HeartBeatResponse) result);
                    }

                    protected void handleHeartbeat(Live.HeartBeatResponse result) {
                        future.set(result);
                    }

                    @Override
                    protected void onError(int errorCode) {
                        super.onError(errorCode);
                        future.setException(new RuntimeException("error code:" + errorCode));
                    }
                });
        FutureUtils.attachOn(future,
                HangupFilters.wrapCallback(HangupFilters.forActivity(getActivity()), futureCallback),
                CallingThread.MAIN);
    }

    /**
     * Stores the new status and acts on it: Started resumes, Paused pauses, and Ended only marks
     * the live ended. The ended panel check follows in every case.
     */
    private void onLiveStatusChanged(NetworkLive.Status state) {
        livePlayer.getLogger().log("[LiveInteractiveFragment]processLiveStatus:" + state + ", mLastStatus:" + liveStatus);
        liveStatus = state;
        switch (liveStatus) {
            case Started:
                onLiveResumed();
                break;
            case Ended:
                liveEnded = true;
                break;
            case Paused:
                onLivePaused();
                break;
            default:
                break;
        }

        enterEndedPanelIfNecessary();
    }

    /**
     * Shows the resume panel, or records a pending pause when floating, and pauses a playing
     * player.
     */
    private void onLivePaused() {
        setPauseOverlay(true);
        if (livePlayer.isPlaying()) {
            pausePlayback();
        }
    }

    /**
     * Clears any pending pause, hides the resume panel and starts watching if playback is not
     * already running.
     */
    private void onLiveResumed() {
        pendingPause = false;
        setPauseOverlay(false);
        if (!livePlayer.isPlaying()) {
            startWatching();
        }
    }

    /**
     * In a floating window no panel is shown, and the pause is kept in pendingPause for
     * onReturnToLive. Showing the panel also hides the controls.
     */
    private void setPauseOverlay(boolean pause) {
        if (pause && uiMode != AudienceFragment.UIMode.LIVE_FLOATING_WINDOW) {
            resumePanel.setVisibility(View.VISIBLE);
            setControlsVisible(false);
        } else {
            pendingPause = pause;
            resumePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Continues only outside the floating window, with the live ended and playerState at 2. It
     * then leaves landscape and pauses on the main thread through the hangup filter, and reports
     * the ended live unless the fragment is stopped.
     */
    private void enterEndedPanelIfNecessary() {
        if (getUiMode() == AudienceFragment.UIMode.LIVE_FLOATING_WINDOW) {
            return;
        }

        if (playerState == 3 ||
                !liveEnded ||
                playerState != 2) {
            return;
        }

        livePlayer.getLogger().log("[LiveInteractiveFragment]enterLiveEndedPanelIfNecessary");
        final HangupFilters.HangupFilter filter = HangupFilters.forActivity(getActivity());
        FutureCallback futureCallback = new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                if (layoutController.isLandscape()) {
                    layoutController.exitLandscape();
                }

                pausePlayback();
                if (!isStopped()) {
                    liveEndedListener.onLiveEnded(getDefaultCover());
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        };
        FutureUtils.attachOn(
                Futures.immediateFuture(null),
                HangupFilters.wrapCallback(filter, futureCallback),
                CallingThread.MAIN
        );
    }

    /**
     * Refreshes the viewers and subscribes to messages on each start or resume.
     */
    @Override
    protected void startOrResume() {
        super.startOrResume();
        topToolbar.refreshViewers();
        subscribeMessages();
    }

    /**
     * While try-look is active, messages stay subscribed. Otherwise API 23 and below always
     * release, and above 23 one release can be skipped through skipUnsubscribeOnHide. Messages are
     * cleared, the server is told the viewer left, and the buffer poller stops.
     */
    @Override
    protected void pauseForBackground() {
        super.pauseForBackground();
        if (!isTryLookActive) {
            if (Util.SDK_INT <= 23) {
                MessageDispatcher.getInstance().release();
            } else if (!skipUnsubscribeOnHide) {
                Log.i("LiveInteractiveFragment", "unsubscribe in onHidden");
                MessageDispatcher.getInstance().release();
            } else {
                skipUnsubscribeOnHide = false;
            }
        }

        freeTextHolder.clearMessages();
        paidTextPresenter.clear();
        leaveLive(liveRoomInfo.live.liveId.longValue());
        PfCommon.removeFromMainThread(bufferPoller);
    }

    @Override
    public void onFollowStateChanged(long hostId, boolean result) {
        if (topToolbar != null) {
            topToolbar.setFollowState(hostId, result);
        }
        if (audienceProfile != null) {
            audienceProfile.updateFollowState(hostId, result);
        }
    }

    /**
     * Delay in ms; the gift panel passes 5000.
     */
    private void scheduleHidePanels(int millis) {
        uiHandler.postDelayed(autoHidePanels, millis);
    }

    /**
     * Panel views are looked up in the activity, so these getters return null when the activity is
     * gone.
     */
    private View getGiftView() {
        return LiveUtils.isActivityAlive(getActivity()) ? getActivity().findViewById(R.id.gift_fragment) : null;
    }

    private View getCoinView() {
        return LiveUtils.isActivityAlive(getActivity()) ? getActivity().findViewById(R.id.coin_fragment) : null;
    }

    private View getCaptionView() {
        return LiveUtils.isActivityAlive(getActivity()) ? getActivity().findViewById(R.id.caption_fragment) : null;
    }

    private View getProfileView() {
        return LiveUtils.isActivityAlive(getActivity()) ? getActivity().findViewById(R.id.audience_profile_container) : null;
    }

    @Override
    protected AudienceFragment.PlayerProfile defaultPlayerProfile() {
        return AudienceFragment.PlayerProfile.FULL_SCREEN_DEFAULT;
    }

    /**
     * Full screen restores the info panel, the top toolbar and the chat listener, and on brand
     * lives the product, logo and an active slide. Floating hides panels, controls, info panel,
     * toolbar, pause overlay and brand views. Product list enters compact mode and shows the bar.
     * Without the bar it fetches static info to build one, falling back to full screen when there
     * are no products or the fetch fails. COIN_PANEL toggles the coin panel.
     */
    @Override
    public void setUiMode(AudienceFragment.UIMode mode) {
        super.setUiMode(mode);

        switch (mode) {
            case LIVE_FULLSCREEN:
                if (infoPanel != null) {
                    infoPanel.setVisibility(View.VISIBLE);
                }
                topToolbar.setVisible(true);

                if (chatMessageBar != null) {
                    chatMessageBar.setVisibilityListener(chatVisibilityListener);
                }
                if (isBrandLive) {
                    productPanelContainer.setVisibility(productVisibility);
                    brandLogoView.setVisibility(brandLogoVisibility);

                    if (layoutController.isActive()) {
                        slidePanel.show();
                    }
                }
                break;
            case LIVE_FLOATING_WINDOW:
                dismissPanels();
                hidePollList();
                setControlsVisible(false);
                if (infoPanel != null) {
                    infoPanel.setVisibility(View.GONE);
                }
                topToolbar.setVisible(false);
                setPauseOverlay(false);

                if (isBrandLive) {
                    productPanelContainer.setVisibility(View.GONE);
                    brandLogoView.setVisibility(View.GONE);

                    if (layoutController.isActive()) {
                        slidePanel.hide();
                    }
                }
                break;
            case LIVE_PRODUCT_LIST:
                topToolbar.setVisible(true);
                enterCompactMode();
                Activity activity = getActivity();
                if (activity != null &&
                        activity.findViewById(R.id.product_promotion_bottom_bar_root) != null) {
                    activity.findViewById(R.id.product_promotion_bottom_bar_root)
                            .setVisibility(View.VISIBLE);
                } else {
                    NetworkLive.getStaticLiveInfo(liveRoomInfo.live.liveId)
                            .then(new PromisedTask.ResultCallback() {
                                @Override
                                protected void onDone(Object result) {
                                    handleProductList((Live.GetStaticLiveInfoResponse) result);
                                }

                                private void restoreFullScreen() {
                                    dismissPanels();
                                    setUiMode(AudienceFragment.UIMode.LIVE_FULLSCREEN);
                                }

                                protected void handleProductList(final Live.GetStaticLiveInfoResponse response) {

                                    final HangupFilters.HangupFilter filter = HangupFilters.forActivity(getActivity());
                                    FutureUtils.attachOn(
                                            Futures.immediateFuture(null),
                                            HangupFilters.wrapCallback(filter, new FutureCallback<Object>() {
                                                @Override
                                                public void onSuccess(Object result) {
                                                    if (response != null &&
                                                            !CollectionUtils.isEmpty(response.productIds)) {
                                                        setupProductPanel(response);
                                                    } else {
                                                        restoreFullScreen();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Throwable t) {
                                                    restoreFullScreen();
                                                }
                                            }),
                                            CallingThread.MAIN
                                    );

                                }
                            });
                }

                break;
            case COIN_PANEL:
                toggleCoinPanel();
                break;
            default:
                break;
        }
    }

    private void showCaption(String text) {
        if (DeveloperUtils.isDeveloperMode()) {
            // Debug captions carry extra text before the " ||| " separator.
            int separatorIndex = text.indexOf(" ||| ");
            // In developer mode, text before " ||| " goes to the debug view, and the rest after
            // the 5-character separator is shown: "d ||| hi" shows "hi". When no separator appears
            // after index 0, the caption is blanked.
            if (separatorIndex > 0) {
                String debugText = text.substring(0, separatorIndex);
                text = text.substring(separatorIndex + 5);
                captionDebugTextView.setText(debugText);
            } else {
                text = "";
            }
        }

        captionTextView.setText(text);
        refreshCaptionScroll();
    }

    private void refreshCaptionScroll() {
        if (captionMatchesLanguage) {
            PfCommon.removeFromMainThread(clearCaptionText);
            PfCommon.postToMainThreadDelayed(clearCaptionText, 10000L);
        } else {
            PfCommon.removeFromMainThread(scrollCaptionLines);
            PfCommon.removeFromMainThread(clearCaptionText);
            captionScrollLine = 0;
            captionTextView.scrollTo(0, 0);
            PfCommon.postToMainThread(scrollCaptionLines);
        }
    }

    /**
     * Pauses at once, shows the controls with the pause message and posts the resume after delay
     * ms. The flag keeps later early captions from pausing again.
     */
    private void pauseForCaptionSync(long delay) {
        livePlayer.createDebugHelper().pause();
        setControlsVisibleWithMessage(true, R.string.daltarex_caption_pause_message);
        PfCommon.postToMainThreadDelayed(captionSyncResume, delay);
        captionSyncing = true;
    }

    @Override
    public void setAutoRotateEnabled(boolean enabled) {
        if (enabled) {
            layoutController.enableAutoRotate();
        } else {
            layoutController.disableAutoRotate();
        }
    }

    /**
     * Acts only when the fragment passes its hangup filter. Auto-rotate comes back, then an ended
     * live opens the ended panel, or else a pause held while floating is applied.
     */
    @Override
    public void onReturnToLive() {
        if (HangupFilters.forFragment(this).pass()) {
            setAutoRotateEnabled(true);
            if (liveEnded) {
                enterEndedPanelIfNecessary();
            } else if (pendingPause) {
                pendingPause = false;
                onLivePaused();
            }
        }
    }

    /**
     * The close button is disabled during a transition and enabled again once it ends.
     */
    @Override
    public void onTransitionStart() {
        closeButtonContainer.setEnabled(false);
        super.onTransitionStart();
    }

    @Override
    public void onTransitionEnd() {
        closeButtonContainer.setEnabled(true);
        super.onTransitionEnd();
    }

    /**
     * A pending caption resume is dropped, so it does not restart playback that this pause
     * stopped.
     */
    @Override
    protected void pausePlayback() {
        super.pausePlayback();
        PfCommon.removeFromMainThread(captionSyncResume);
    }

    @Override
    public void onVideoRendered() {
    }

    /**
     * Implemented by captionCallback; the dispatcher delivers captions and resets through it.
     */
    public interface CaptionMessageListener {
        void onCaptionReset();

        void onCaptionReceived(CaptionMessage captionMessage);
    }

    public interface ViewActionListener {
        void onProductsDismissed();

        void onProductAction(View view, String productId, Runnable delayAction);
    }

    /**
     * Bottom toolbar whose buttons route to this fragment; chat, gift and poll need a login first.
     */
    class BottomToolbar extends LiveBottomToolbarViewHolder {

        BottomToolbar(Context context, View view, LiveBottomToolbarViewHolder.Mode mode) {
            super(context, view, mode);
        }

        /**
         * Hides the overlays the same way chatVisibilityListener.onShown does, opens the chat bar
         * with focus, freezes the training slide and shows the bar's hint text.
         */
        @Override
        protected void onPublicChatClicked(View button) {
            if (DaltaRex.getAccount().getToken() == null) {
                actionCallback.requestLogin("live_message");
                return;
            }
            setVisible(false);
            topToolbar.hide();
            likeControl.hide();

            if (productCabinet != null) {
                productCabinet.setVisible(false);
            }
            if (paidTextPresenter != null) {
                paidTextPresenter.setVisible(false);
            }

            freeTextHolder.setChatWindowVisible(false, true);
            if (captionEnabled && captionSelected) {
                setCaptionViews(false);
            }
            chatMessageBar.setVisibility(View.VISIBLE);

            chatMessageBar.requestInputFocus();
            if (trainingSlide != null) {
                trainingSlide.setFreezeFlag(true);
            }
            showGestureHint(chatMessageBar.getHintText());
        }

        @Override
        protected void onShareClicked(View button) {
            handleShareClick(button);
        }

        @Override
        protected void onGiftClicked(View button) {
            if (DaltaRex.getAccount().getToken() == null) {
                actionCallback.requestLogin("live_gift");
            } else {
                toggleGiftPanel();
            }
        }

        @Override
        protected void onTryLookClicked(View button) {
            super.onTryLookClicked(button);

            LiveInteractiveFragment.this.onTryLookClicked();
        }

        /**
         * Polls need user info. The list opens in full-screen style when the training slide is
         * visible, and the info panel is hidden behind it.
         */
        @Override
        protected void onPollClicked(View button) {
            super.onPollClicked(button);
            if (DaltaRex.getAccount().getUserInfo() != null) {
                if (pollListView != null) {
                    boolean isFullScreen = trainingSlide != null && trainingSlide.getVisibility() == View.VISIBLE;
                    pollListView.showPolls(isFullScreen);

                    layoutController.trackVisibility(pollListView);
                }
                hideNewPollHint();
                infoPanel.setVisibility(View.INVISIBLE);
            } else {
                actionCallback.requestLogin("live_poll");
            }
        }

        @Override
        protected void onCaptionClicked(View button) {
            toggleCaptionPanel();
        }

        /**
         * The hints are hidden even when no quiz URL exists. The page opens in a web dialog tagged
         * "quizDialog", which showEndDialog looks up. Live id, user id, app, source, locale and
         * preview fields are added to the URL.
         */
        @Override
        protected void onQuizClicked(View button) {
            hideNewQuizHint();
            hideScoreHint();
            if (StringUtils2.isEmpty(quizUrl)) {
                return;
            }
            final HttpRequest request = new HttpRequest(quizUrl);
            request.addFormField("liveId", liveRoomInfo.live.liveId);
            request.addFormField("userId", DaltaRex.getAccount().getUserId());
            request.addFormField("ap", "YMK");
            request.addFormField("src", "live");
            request.addFormField("deviceLocale", Locales.getDefaultLocaleTag());
            request.addFormField("isPreview", "false");

            final WebDialogFragment webDialog = WebDialogFragment
                    .newInstance(request.buildUrl());

            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                webDialog.show(fm, "quizDialog");
            }
        }
    }

    /**
     * Like button and counter. A tap needs a login and counts only when the heart emit is
     * accepted.
     */
    class LikeControl extends BaseViewHolder {

        private long likeTotal;
        private final View likeButton;
        private final TextView likeCountView;

        LikeControl(Context context, View view) {
            super(context, view);

            likeButton = view.findViewById(R.id.like_btn);
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DaltaRex.getAccount().getToken() == null) {
                        actionCallback.requestLogin("live_like");
                        return;
                    }
                    if (flyingHeartView.emit()) {
                        incrementLikes();
                    }
                }
            });
            likeCountView = (TextView) view.findViewById(R.id.like_count);
        }

        /**
         * Server totals replace the local count only when they are not lower, so local taps the
         * server has not counted yet are kept. Local 12 with server 10 keeps 12, and server 15
         * sets 15.
         */
        void updateLikeCount(Live.GetLiveInfoResponse result) {
            if (result != null &&
                    likeCountView != null &&
                    result.totalHearts != null &&
                    likeTotal <= result.totalHearts) {
                likeTotal = result.totalHearts;
                likeCountView.setText(LiveUtils.formatCount(result.totalHearts));
            }
        }

        void incrementLikes() {
            likeTotal += 1L;
            likeCountView.setText(LiveUtils.formatCount(Long.valueOf(likeTotal)));
        }
    }

    /**
     * With the product panel open, close and broadcaster taps close panels instead of acting.
     */
    class TopToolbar extends LiveTopToolbarViewHolder {

        TopToolbar(Context context, View view, AudienceAdapter viewerProvider, LiveRoomInfo liveRoomInfo, String lookGuid) {
            super(context, view, viewerProvider, liveRoomInfo, lookGuid);
        }

        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View view) {
            Live.Viewer viewer = viewerProvider.getViewer(position);
            toggleAudienceProfile(viewer);
        }

        @Override
        protected void onCloseClicked(View button) {
            if (productPanelOpen) {
                dismissPanels();
            } else {
                closeClickListener.onCloseClicked(button);
            }
        }

        @Override
        protected void onFollowStateChanged(View button, TextView progressBar) {
            actionCallback.toggleFollow(button, progressBar, null, Defaults.orZero(liveRoomInfo.live.hostId), true);
        }

        @Override
        protected void onBroadcasterClicked(View button, Live.Viewer broadcaster) {
            if (productPanelOpen) {
                dismissPanels();
            } else {
                toggleAudienceProfile(broadcaster);
            }
        }

        @Override
        protected void onShareClicked(View button) {
            handleShareClick(button);
        }
    }

    /**
     * Forwards track menu picks to onMenuItemSelected.
     */
    class PlayerControlsHolder extends PlayerControls {

        PlayerControlsHolder(Context context, View view, LivePlayer livePlayer) {
            super(context, view, livePlayer);
        }

        @Override
        protected boolean onMenuItemSelected(MenuItem item, int index) {
            return LiveInteractiveFragment.this.onMenuItemSelected(item, index);
        }
    }

    /**
     * Through applyPlaybackSpeed, speeds up to 1.2x on a high buffer, slows to 0.8x on a low one
     * and returns to 1.0x when the buffer is normal.
     */
    private class QualityMonitorV23 extends QualityMonitor {

        private QualityMonitorV23() {
            super();
        }

        @Override
        protected synchronized void increaseSpeed() {
            applyPlaybackSpeed(1.2f);
        }

        @Override
        protected synchronized void decreaseSpeed() {
            applyPlaybackSpeed(0.8f);
        }

        @Override
        protected synchronized void resetSpeed() {
            applyPlaybackSpeed(1.0f);
        }

    }

    /**
     * Keeps the base restart and logging behaviour but never changes speed.
     */
    private class QualityMonitorV1 extends QualityMonitor {

        private QualityMonitorV1() {
            super();
        }

        @Override
        protected synchronized void increaseSpeed() {
        }

        @Override
        protected synchronized void decreaseSpeed() {
        }

        @Override
        protected synchronized void resetSpeed() {

        }
    }

    /**
     * Makes no speed changes and no restart on the reconnect watermark or a buffer jump; only
     * buffering logging and load-error handling remain.
     */
    private class QualityMonitorHighLatency extends QualityMonitor {

        private QualityMonitorHighLatency() {
            super();
        }

        @Override
        protected synchronized void increaseSpeed() {
        }

        @Override
        protected synchronized void decreaseSpeed() {
        }

        @Override
        protected synchronized void handleBufferedDurationAboveLiveReconnectWatermark() {
        }

        @Override
        protected synchronized void resetSpeed() {

        }

        @Override
        protected synchronized void handleBufferDiscontinueIfNecessary() {
            Log.i("LiveQuality", "Trigger handleBufferDiscontinueIfNecessary, do nothing.");

        }
    }

    // Tracks buffering of the live stream and adjusts playback to keep it close to live.
    private abstract class QualityMonitor {
        /**
         * Buffering time summed over the session, in ms.
         */
        private long bufferedTotal;
        /**
         * Random key for this monitor's timing in ElapsedTimer.
         */
        private final int sessionId = new Random().nextInt();
        /**
         * Both callbacks are empty; attaching this one only moves to the main thread.
         */
        final FutureCallback discardCallback = new FutureCallback<Object>() {
            @Override
            public void onFailure(Throwable t) {

            }

            @Override
            public void onSuccess(Object result) {

            }
        };
        /**
         * Restarts the player; it is attached on the main thread.
         */
        protected final FutureCallback restartCallback = new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                livePlayer.restart();
            }

            @Override
            public void onFailure(Throwable t) {

            }
        };

        final synchronized void logBufferingStart() {
            ElapsedTimer.getInstance().start(sessionId);
            livePlayer.getLogger().log("[QualityMonitor]" + "logBufferingStart");
        }

        /**
         * A stop without a start returns -1, which counts as 0. A nonzero total is reported as an
         * event, and failures while reporting are only logged. The buffer jump check runs
         * afterwards.
         */
        final synchronized void logBufferingEnd() {
            long duration = ElapsedTimer.getInstance().stop(sessionId, TimeUnit.MILLISECONDS);
            bufferedTotal += duration == -1L ? 0L : duration;
            livePlayer.getLogger().log("[QualityMonitor]" + "logBufferingEnd, buffering takes: " + duration + "ms, "
                    + "total:" + bufferedTotal + "Ms");
            if (bufferedTotal != 0L) {
                try {
                    CLFlurryAgentHelper.recordEvent(new YMKLiveBufferingEndEvent.BufferingEndEventBuilder(
                            YMKLiveBufferingEndEvent.Operation.none)
                            .setDuration(Long.toString(bufferedTotal))
                            .setLiveId(Long.toString(liveRoomInfo.live.liveId.longValue()))
                            .setSource(YMKLiveBufferingEndEvent.Source.HD)
                            .build());
                } catch (Throwable e) {
                    Log.i("LiveInteractiveFragment", "" + e);
                }
            }
            handleBufferDiscontinueIfNecessary();
        }

        /**
         * Reports a data source error only while the live is started, for an HTTP data source
         * exception with the network available, including the error type and the cause message. It
         * then refetches live info, so the status drives a pause or the end.
         */
        final synchronized void logLoadError(IOException e, int continueLoadError) {
            livePlayer.getLogger().log("[QualityMonitor]" + "logLoadError, continueLodeError:" + continueLoadError);

            if (liveStatus == NetworkLive.Status.Started &&
                    e instanceof HttpDataSource.HttpDataSourceException &&
                    NetworkErrorUtils.isNetworkAvailable()
                    ) {
                CLFlurryAgentHelper.recordEvent(new LiveDataSourceExceptionEvent.ExceptionEventBuilder(
                        LiveDataSourceExceptionEvent.Operation.none)
                        .setLiveId(Long.toString(liveRoomInfo.live.liveId.longValue()))
                        .setSource(LiveDataSourceExceptionEvent.Source.HD)
                        .setCause(
                                String.valueOf(((HttpDataSource.HttpDataSourceException) e).type),
                                e.getCause() != null &&
                                        !TextUtils.isEmpty(e.getCause().getMessage()) ?
                                        e.getCause().getMessage() : "")
                        .build());
            }
            if (continueLoadError >= 3) {
                FutureUtils.attachOn(
                        Futures.immediateFuture(null),
                        discardCallback,
                        CallingThread.MAIN);
            }

            NetworkLive.getLiveInfo(liveRoomInfo.live.liveId.longValue())
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        protected void onDone(Object result) {
                            handleLiveInfo((Live.GetLiveInfoResponse) result);
                        }

                        protected void handleLiveInfo(Live.GetLiveInfoResponse response) {
                            if (response != null) {
                                onLiveStatusChanged(NetworkLive.Status.fromValue(response.status));
                            }
                        }

                        @Override
                        protected void onError(int errorCode) {
                            super.onError(errorCode);
                        }
                    });
        }

        /**
         * Restarts when more than 8000 ms is buffered ahead: buffered 20000 with position 11000
         * gives 9000, which triggers a restart.
         */
        protected synchronized void handleBufferDiscontinueIfNecessary() {
            PlayerController player = livePlayer.createDebugHelper();
            if (player != null) {
                long buffered = player.getBufferedPosition() - player.getCurrentPosition();
                boolean isDiscontinuous =
                        buffered > 8000.f;
                if (isDiscontinuous) {
                    livePlayer.getLogger().log("[QualityMonitor]" + "BufferDiscontinue");
                    FutureUtils.attachOn(
                            Futures.immediateFuture(null),
                            restartCallback,
                            CallingThread.MAIN);
                    Log.i("LiveQuality", "Trigger restart");
                }
            }
        }

        final synchronized void handleAboveHighWatermark() {
            increaseSpeed();
        }

        final synchronized void handleBelowLowWatermark() {
            decreaseSpeed();
        }

        final synchronized void handleAboveReconnectWatermark() {
            handleBufferedDurationAboveLiveReconnectWatermark();
        }

        final synchronized void handleNormalWatermark() {
            resetSpeed();
        }

        /**
         * On the reconnect watermark, logs the buffer ahead and restarts whenever a player exists.
         */
        protected synchronized void handleBufferedDurationAboveLiveReconnectWatermark() {
            PlayerController player = livePlayer.createDebugHelper();
            if (player != null) {
                long buffered = player.getBufferedPosition() - player.getCurrentPosition();
                livePlayer.getLogger().log("[QualityMonitor]" + "handleBufferedDurationAboveLiveReconnectWatermark buffered:" + buffered + "ms");
                FutureUtils.attachOn(
                        Futures.immediateFuture(null),
                        restartCallback,
                        CallingThread.MAIN);
                Log.i("LiveQuality", "Trigger restart");
            }
        }

        protected abstract void increaseSpeed();

        protected abstract void decreaseSpeed();

        protected abstract void resetSpeed();
    }
}
