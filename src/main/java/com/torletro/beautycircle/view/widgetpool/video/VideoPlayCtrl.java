/*
 * Controls one video player view. A Builder gathers the video size, display mode, orientation and
 * flags. The constructor finds the child views by id, then wires one-shot sizing listeners, player
 * callbacks, tap and seek bar handlers and the control fade. Playback goes through the player
 * fragment's MediaPlayerControl, and each start, pause and seek path sets status through
 * setStatus, which keeps the replaced value in previousStatus. While playing, a main-thread
 * runnable polls the position every 300 ms to move the seek bar and time text. onScroll plays or
 * pauses auto-start videos by how much of the content view is on screen.
 */
package com.torletro.beautycircle.view.widgetpool.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.PlayerFragment;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.exoplayer2.ui.LivePlayer;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoPlayCtrl {

    public enum ViewType {
        FULLSCREEN,
        SQUARE
    }

    public enum DisplayType {
        POST,
        FULL_PAGE
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * Playback state kept by setStatus; previousStatus holds the value it replaced, which onPause
     * reads.
     */
    private enum Status {
        BEGINNING, PLAYING, PAUSING, ENDING, SEEKING
    }

    // region Inner classes
    public interface PlayerStateListener {
        PlayerStateListener NO_OP = new PlayerStateListener() {
            @Override
            public void onPrepared() {}
            @Override
            public void onCompleted() {}
        };
        void onPrepared();
        void onCompleted();
    }

    public interface ControlClickListener {
        ControlClickListener NO_OP = new ControlClickListener() {
            @Override
            public void onControlClick() {}
        };
        void onControlClick();
    }

    public static class Builder {
        private final Activity activity;
        private final View rootView;
        private final Uri videoUri;
        private Uri coverUri;
        /**
         * Defaults of 1 keep getAspectRatio at 1 and away from a zero divisor when no size is set.
         */
        private long videoWidth = 1L;
        private long videoHeight = 1L;
        private ViewType viewType = ViewType.SQUARE;
        private DisplayType displayType = DisplayType.FULL_PAGE;
        private Orientation orientation = Orientation.PORTRAIT;
        /**
         * No Builder setter exists for the hide delay, visibility threshold or control listener,
         * so every controller uses 3000 ms, 50 percent and NO_OP, and a control tap always toggles
         * the controls.
         */
        private int hideDelay = 3000;
        private int visibilityThreshold = 50;
        private int resumePosition = 0;
        private boolean autoStart;
        private boolean keepPlaying;
        private PlayerStateListener stateListener = PlayerStateListener.NO_OP;
        private ControlClickListener controlListener = ControlClickListener.NO_OP;
        private PlayerFragment playerFragment;

        public Builder(Activity activity, View rootView, Uri videoUri) {
            this.activity = activity;
            this.rootView = rootView;
            this.videoUri = videoUri;
        }

        public Builder setVideoWidth(long videoWidth) {
            this.videoWidth = videoWidth;
            return this;
        }

        public Builder setVideoHeight(long videoHeight) {
            this.videoHeight = videoHeight;
            return this;
        }

        public Builder setViewType(ViewType viewType) {
            this.viewType = viewType;
            return this;
        }

        public Builder setDisplayType(DisplayType displayType) {
            this.displayType = displayType;
            return this;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * The position is in milliseconds, the same unit the player control and seek bar use.
         */
        public Builder setResumePosition(int resumePosition) {
            this.resumePosition = resumePosition;
            return this;
        }

        public Builder setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        /**
         * When true, playback starts on its own the first time the player reports ready.
         */
        public Builder setKeepPlaying(boolean keepPlaying) {
            this.keepPlaying = keepPlaying;
            return this;
        }

        public Builder setStateListener(PlayerStateListener stateListener) {
            this.stateListener = stateListener;
            return this;
        }

        public Builder setPlayerFragment(PlayerFragment playerFragment) {
            this.playerFragment = playerFragment;
            return this;
        }

        public Builder setCoverUri(Uri coverUri) {
            this.coverUri = coverUri;
            return this;
        }

        public VideoPlayCtrl build() {
            return new VideoPlayCtrl(this);
        }
    }

    // endregion

    private final Activity activity;
    private final View rootView;
    private final Uri videoUri;
    private final Uri coverUri;
    private final long videoWidth;
    private final long videoHeight;
    private final ViewType viewType;
    private final DisplayType displayType;
    private final Orientation orientation;
    private final int hideDelay;
    private final int visibilityThreshold;
    private final boolean autoStart;
    private final boolean keepPlaying;
    private final PlayerStateListener stateListener;
    private final ControlClickListener controlListener;
    private final PlayerFragment playerFragment;

    private final View playerContainer;
    private final View contentContainer;
    private final View playIcon;
    private final View controlView;
    private final View bufferingView;
    private final ImageView networkWarningView;
    private final ImageView coverImage;
    private final RelativeLayout seekBarContainer;
    private final TextView playTimeText;
    private final TextView totalTimeText;
    private final SeekBar seekBar;

    /**
     * Set on the first ready state; onScroll does nothing until it is true, and the cover is shown
     * during buffering only while it is false.
     */
    private boolean prepared;
    /**
     * Whole second last written to the play time text; -1 makes the first update always write.
     */
    private long lastSecond = -1L;
    private Status status = Status.BEGINNING;
    private Status previousStatus = status;
    private int pendingSeek;
    /**
     * Position in milliseconds to return to, saved on pause and on load errors and set by seek bar
     * drags; reset to 0 at the end of the video.
     */
    private int resumePosition;
    private Animation fadeAnimation;
    private boolean inForeground;

    /**
     * Reused by onScroll so no Rect is allocated per scroll event.
     */
    private final Rect visibleRect = new Rect();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls the player position on the main thread and re-posts itself through scheduleProgress; a
     * missing control or an IllegalStateException from the player ends the loop without
     * re-posting.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos;
            try {
                if (getMediaController() == null) {
                    return;
                }
                pos = getMediaController().getCurrentPosition();
            } catch (IllegalStateException ex) {
                return;
            }
            updateProgress(pos);
            scheduleProgress();
        }
    };
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the controller
     * must be built on a looper thread, normally the main one.
     */
    private final Handler hideHandler = new Handler();
    private final Runnable hideControlsRunnable = new Runnable() {
        // Starts the fade; the fade's end listener then sets the controls GONE.
        public void run() {
            seekBarContainer.startAnimation(fadeAnimation);
        }
    };

    public int getResumePosition() {
        return resumePosition;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public void play() {
        startPlayback();
        pendingSeek = 0;
    }

    public void pause() {
        pausePlayback();
    }

    /**
     * Resumes only when the status replaced by the most recent setStatus call was PLAYING.
     */
    public void onPause() {
        if (previousStatus == Status.PLAYING) {
            play();
        }
    }

    public void onStop() {
        pausePlayback();
    }

    /**
     * Waits for the root view's next layout, then sizes the player container in pixels from the
     * root view size, the new device orientation and the video's orientation.
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself first, so it runs for one layout pass only.
                rootView.removeOnLayoutChangeListener(this);
                // These locals hold the root view's size and shadow the video size fields, which
                // getAspectRatio still reads.
                final int videoWidth = v.getWidth();
                final int videoHeight = v.getHeight();
                final int orientation = newConfig.orientation;
                final PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) playerContainer.getLayoutParams();
                final PercentLayoutHelper.PercentLayoutInfo i = layoutParams.getPercentLayoutInfo();
                // Clearing the percent values and aspect ratio makes the percent layout use the
                // pixel width and height set below.
                i.widthPercent = -1;
                i.heightPercent = -1;
                i.aspectRatio = 0;

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (VideoPlayCtrl.this.orientation == Orientation.LANDSCAPE) {
                        // With a 1920x1080 root and a 1280x720 video size, width is 1920 and
                        // height 1920 / 1.778 = 1080.
                        layoutParams.width = videoWidth;
                        layoutParams.height = (int) (videoWidth / getAspectRatio());
                    } else {
                        // With a 1280x720 video size and a 1080-pixel-tall root, width is 1080 /
                        // 1.778 = 607 and height 1080.
                        layoutParams.width = (int) (videoHeight / getAspectRatio());
                        layoutParams.height = videoHeight;
                    }
                } else {
                    if (VideoPlayCtrl.this.orientation == Orientation.PORTRAIT) {
                        layoutParams.width = (int) (videoHeight / getAspectRatio());
                        layoutParams.height = videoHeight;
                    } else {
                        layoutParams.width = videoWidth;
                        layoutParams.height = (int) (videoWidth / getAspectRatio());
                    }
                }

                playerContainer.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Does nothing until prepared, unless auto-start is on, while not in the foreground, or
     * without a content container.
     */
    public void onScroll() {
        if (!prepared || !autoStart || !inForeground || contentContainer == null) {
            return;
        }

        // Skips when nothing is visible or the visible rect's top is 0; a container height of 0 is
        // replaced by 1 to avoid division by zero.
        if (contentContainer.getGlobalVisibleRect(visibleRect) && visibleRect.top != 0) {
            final int scrollPercent = visibleRect.height() * 100 / (contentContainer.getHeight() != 0 ? contentContainer.getHeight() : 1);
            // The integer percent must exceed the threshold: 400 of 600 pixels gives 66 and plays,
            // 300 of 600 gives 50 and pauses a playing video. Only PAUSING or BEGINNING videos are
            // started, so ENDING or SEEKING ones stay as they are.
            if (scrollPercent > visibilityThreshold) {
                if (status == Status.PAUSING || status == Status.BEGINNING) {
                    play();
                }
            } else if (status == Status.PLAYING) {
                pausePlayback();
            }
        }
    }

    // region Constructor & Initialization

    private VideoPlayCtrl(Builder builder) {
        activity = builder.activity;
        rootView = builder.rootView;
        videoUri = builder.videoUri;
        coverUri = builder.coverUri;
        videoWidth = builder.videoWidth;
        videoHeight = builder.videoHeight;
        viewType = builder.viewType;
        displayType = builder.displayType;
        orientation = builder.orientation;
        resumePosition = builder.resumePosition;
        hideDelay = builder.hideDelay;
        visibilityThreshold = builder.visibilityThreshold;
        autoStart = builder.autoStart;
        keepPlaying = builder.keepPlaying;
        stateListener = builder.stateListener;
        controlListener = builder.controlListener;
        playerFragment = builder.playerFragment;

        // The play icon, control view, buffering view, seek bar container, seek bar and time texts
        // are used without null checks, so the layout must contain them; cover, warning view and
        // content container are checked in some paths.
        playerContainer = rootView.findViewById(R.id.videoPlayContainer);
        contentContainer = rootView.findViewById(R.id.videoContentContainer);
        playIcon = rootView.findViewById(R.id.post_play_icon);
        controlView = rootView.findViewById(R.id.videoControlView);
        bufferingView = rootView.findViewById(R.id.bufferingView);
        networkWarningView = (ImageView) rootView.findViewById(R.id.daltarex_network_unstable);
        coverImage = (ImageView) rootView.findViewById(R.id.coverImage);
        seekBarContainer = (RelativeLayout) rootView.findViewById(R.id.seekBarContainer);
        playTimeText = (TextView) rootView.findViewById(R.id.playTimeText);
        totalTimeText = (TextView) rootView.findViewById(R.id.totalTimeText);
        seekBar = (SeekBar) rootView.findViewById(R.id.videoSeeker);

        init();
    }

    /**
     * Status is set first so the play icon shows not-playing, then the one-shot sizing listeners,
     * then callbacks and initially hidden controls, and last the fade that the auto-hide runnable
     * needs before any showControls call.
     */
    private void init() {
        setStatus(Status.BEGINNING);

        updateLayoutParams(viewType, displayType);
        adjustLayoutOnGlobalLayout(videoWidth, videoHeight);

        initListeners();
        initFadeAnimation();
    }

    private void setStatus(Status status) {
        // The replaced status is recorded even when the same value is set again, as hideBuffering
        // does; the icon's selected state marks PLAYING.
        previousStatus = this.status;
        this.status = status;
        playIcon.setSelected(status == Status.PLAYING);
    }

    /**
     * Sets a percent aspect ratio for the first measure, then on the root view's first layout
     * replaces it with pixel sizes.
     */
    private void updateLayoutParams(ViewType viewType, final DisplayType displayType) {
        final PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        final PercentLayoutHelper.PercentLayoutInfo info = layoutParams.getPercentLayoutInfo();
        float aspectRatio = getAspectRatio();
        // Portrait uses the inverse ratio: a 1280x720 video size gives 1.778, so portrait sets
        // 0.5625; a non-positive ratio is used as is.
        if (orientation == Orientation.PORTRAIT && aspectRatio > 0) {
            info.aspectRatio = 1 / aspectRatio;
        } else {
            info.aspectRatio =  aspectRatio;
        }

        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                rootView.removeOnLayoutChangeListener(this);
                // Root view size, shadowing the video size fields.
                final int videoWidth = v.getWidth();
                final int videoHeight = v.getHeight();
                info.widthPercent = -1;
                info.heightPercent = -1;
                info.aspectRatio = 0;

                if (displayType == DisplayType.POST) {
                    // POST display fills the parent's width and caps the height at the dp320
                    // dimension.
                    int maxHeight = DisplayUtils.getDimensionPixelSize(R.dimen.dp320);
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    if (orientation == Orientation.PORTRAIT) {
                        layoutParams.height = Math.min(maxHeight, videoHeight);
                    } else {
                        // With a 1080-pixel-wide root and a 1280x720 video size this is 1080 /
                        // 1.778 = 607 before the cap.
                        int vHeight =  (int) (videoWidth / getAspectRatio());
                        layoutParams.height = Math.min(maxHeight, vHeight);
                    }
                } else {
                    if (VideoPlayCtrl.this.orientation == Orientation.PORTRAIT) {
                        layoutParams.width = videoWidth;
                        layoutParams.height = videoHeight;
                    } else {
                        layoutParams.width = videoWidth;
                        layoutParams.height = (int) (videoWidth / getAspectRatio());
                    }
                }

                playerContainer.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Float division of the video size; a zero height gives Infinity, or NaN when the width is
     * also 0.
     */
    private float getAspectRatio() {
        return videoWidth / (float) videoHeight;
    }

    /**
     * Runs only for non-square videos outside FULL_PAGE; a square content container in portrait is
     * resized to width / ratio, so 1080x1080 with a 1280x720 video size becomes 607 wide and 1080
     * tall, while landscape leaves it square.
     */
    private void adjustLayoutOnGlobalLayout(long videoWidth, long videoHeight) {
        if (videoWidth != videoHeight && displayType != DisplayType.FULL_PAGE) {
            contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the resize happens on the first global layout only.
                    contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final int contentWidth = contentContainer.getWidth();
                    final int contentHeight = contentContainer.getHeight();
                    if (contentWidth == contentHeight) {
                        final RelativeLayout.LayoutParams layoutParams
                                = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
                        if (orientation == Orientation.PORTRAIT) {
                            layoutParams.width = (int) (contentWidth / getAspectRatio());
                            layoutParams.height = contentHeight;
                            contentContainer.setLayoutParams(layoutParams);
                        }
                    }
                }
            });
        }
    }

    // endregion Constructor & Initialization

    // region Player Listeners
    private void initListeners() {
        // Player callbacks are wired only when a player fragment is set; without one, no
        // buffering, ready or end events reach this controller.
        if (playerFragment != null) {
            playerFragment.setPlayerListener(new LivePlayer.Listener() {
                @Override
                public void onLoadError(IOException e, int errorCount) {
                    Log.d("Retry : " + errorCount);
                    // Up to 20 load errors save the current position and call play() again; the
                    // 21st shows a dialog whose OK button finishes the activity.
                    if (errorCount <= 20) {
                        final MediaController.MediaPlayerControl mc = getMediaController();
                        if (mc != null) {
                            resumePosition = mc.getCurrentPosition();
                        }

                        VideoPlayCtrl.this.play();
                    } else {
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.bc_error_dialog_video_cannot_play)
                                .setPositiveButton(R.string.bc_error_dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .show();
                    }
                }

                @Override
                public void onStateChanged(int playbackState) {
                    switch (playbackState) {
                        case 2: // buffering
                            showBuffering();
                            break;
                        case 3: // ready
                            // Ready first runs the prepare handling, then hides the buffering
                            // view, network animation and cover image.
                            handlePrepared();
                            hideBuffering();
                            break;
                        case 4: // ended
                            onEnded();
                            break;
                        // Any other state value is ignored, so the buffering view keeps its last
                        // visibility.
                        default:
                            break;
                    }
                }

                @Override
                public void onBufferNormal() {

                }

                @Override
                public void onBufferLow() {

                }

                @Override
                public void onBufferHigh() {

                }

                @Override
                public void onBufferReconnect() {

                }

                @Override
                public void onVideoRendered() {

                }

                // onPrepared fires on every ready state, including those after rebuffering; the
                // setup below runs only on the first.
                private void handlePrepared() {
                    stateListener.onPrepared();

                    if (prepared) {
                        // video already playable
                        return;
                    }

                    prepared = true;
                    if (getMediaController() != null) {
                        long duration = getMediaController().getDuration();
                        // A duration of 0 or less leaves the seek bar disabled with the max of 0
                        // set in initListeners.
                        if (duration > 0) {
                            showDuration(duration);
                            seekBar.setEnabled(true);
                        }
                    }

                    if (keepPlaying) {
                        play();
                    }
                }

                private void showDuration(long duration) {
                    // The total time is rounded up to whole seconds while the seek bar max stays
                    // in milliseconds: 61001 ms shows 01:02 with a max of 61001.
                    showTotalTime(toSecondsCeil(duration));
                    setSeekBarMax(duration);
                }

                private void showTotalTime(long totalSeconds) {
                    // Writes 00:00 the first time, since lastSecond starts at -1; a later call
                    // while lastSecond is already 0 is skipped.
                    updateTimeText(0);
                    totalTimeText.setText(formatTime(TimeUnit.SECONDS.toMillis(totalSeconds)));
                }

                private void setSeekBarMax(long max) {
                    seekBar.setProgress(0);
                    // Progress units are milliseconds, matching the millis passed to
                    // onProgressChanged.
                    seekBar.setMax((int) max);
                }

                public void onEnded() {
                    // seekToResumePosition then pauses at 0 and replaces ENDING with SEEKING, so
                    // after this call status is SEEKING and previousStatus is ENDING.
                    setStatus(Status.ENDING);
                    resumePosition = 0;
                    seekToResumePosition();
                    stateListener.onCompleted();
                }
            });
        }

        controlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compared by identity with NO_OP: with no listener set, a tap toggles the
                // controls.
                if (controlListener == ControlClickListener.NO_OP) {
                    toggleControls();
                } else {
                    controlListener.onControlClick();
                }
            }
        });

        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any status other than PLAYING, including ENDING and SEEKING, starts playback.
                if (status != Status.PLAYING) {
                    play();
                } else {
                    pausePlayback();
                }
            }
        });

        // Controls start hidden.
        hideControls();

        /**
         * These callbacks are executed when seek bar is dragged by users
         */
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int millis, boolean fromUser) {
                // Only drags are handled; progress set by updateProgress also reaches this
                // callback and is ignored.
                if (!fromUser) {
                    return;
                }
                resumePosition = millis;
                if (getMediaController() != null) {
                    getMediaController().seekTo(millis);
                }
                updateTimeText(millis);
                // Restarts the 300 ms poll that keeps the bar and time text moving after the seek.
                scheduleProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the controls visible and restarts the auto-hide timer, then pauses the
                // player at resumePosition for the drag.
                showControls();
                seekToResumePosition();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb resumes playback from where the drag left the player.
                startPlayback();
            }
        });
        // Disabled with max 0 until the first ready state with a known duration.
        seekBar.setMax(0);
        seekBar.setEnabled(false);
    }

    private void showBuffering() {
        // The cover URI is set again on each buffering event, even when the buffering view is
        // already shown.
        if (coverUri != null && coverImage != null) {
            coverImage.setImageURI(coverUri);
        }

        // The visibility check keeps repeated buffering events from restarting the animation; the
        // cover is shown only before the first ready state.
        if (bufferingView.getVisibility() != View.VISIBLE) {
            bufferingView.setVisibility(View.VISIBLE);
            if (playIcon != null) {
                playIcon.setEnabled(false);
            }

            updateNetworkAnimation(true);

            if (coverImage != null && !prepared) {
                coverImage.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideBuffering() {
        if (bufferingView.getVisibility() != View.GONE) {
            bufferingView.setVisibility(View.GONE);
            if (playIcon != null) {
                playIcon.setEnabled(true);
            }

            // Re-applies the current status, which refreshes the play icon but also sets
            // previousStatus equal to status.
            setStatus(status);
            updateNetworkAnimation(false);

            if (coverImage != null) {
                coverImage.setVisibility(View.GONE);
            }
        }
    }

    private void updateNetworkAnimation(boolean toStart) {
        if (networkWarningView != null) {
            // The warning view's drawable must be an AnimationDrawable, or the cast throws.
            AnimationDrawable networkAnimation = (AnimationDrawable) networkWarningView.getDrawable();
            if (toStart) {
                networkAnimation.start();
            } else {
                networkAnimation.stop();
            }
        }
    }

    private void initFadeAnimation() {
        // A 300 ms fade from opaque to clear; the end listener sets the views GONE, since without
        // fill-after they would return to full opacity when the animation ends.
        fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(300);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation anim) {
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationEnd(Animation anim) {
                hideControls();
            }
        });
    }

    // endregion Player Listeners

    // region Play Control

    private void scheduleProgress() {
        postProgress(300);
    }

    /**
     * Removing first keeps at most one progress update queued on the main looper.
     */
    private void postProgress(long delay) {
        stopProgressUpdates();
        mainHandler.postDelayed(progressUpdater, delay);
    }

    private void stopProgressUpdates() {
        mainHandler.removeCallbacks(progressUpdater);
    }

    private void startPlayback() {
        // After the end, the saved position goes back to 0.
        if (status == Status.ENDING) {
            resumePosition = 0;
        }
        // The status becomes PLAYING and polling starts even when there is no player control.
        if (getMediaController() != null) {
            getMediaController().start();
        }
        scheduleProgress();
        setStatus(Status.PLAYING);
    }

    private void pausePlayback() {
        if (getMediaController() != null) {
            getMediaController().pause();
            // The position is read after pausing and kept for a later resume or seek.
            resumePosition = getMediaController().getCurrentPosition();
        }
        // Pausing also hides the buffering view, cover and network animation.
        hideBuffering();
        setStatus(Status.PAUSING);
        stopProgressUpdates();
    }

    private void seekToResumePosition() {
        // Callers need a player control here: the seek call below dereferences it directly.
        if (getMediaController() != null) {
            getMediaController().pause();
        }
        updateProgress(resumePosition);
        getMediaController().seekTo(resumePosition);
        setStatus(Status.SEEKING);
        stopProgressUpdates();
    }

    private void updateProgress(long millis) {
        updateTimeText(millis);

        int currentProgress = seekBar.getProgress();
        // The bar only moves forward, or back to 0: with the bar at 5000, a position of 4800
        // updates only the time text.
        if (millis == 0 || millis > currentProgress) {
            seekBar.setProgress((int) millis);
        }
    }

    private void updateTimeText(long millis) {
        // Text is rewritten only when the whole second changes: 1200 and 1900 ms both give 1, so
        // the second call returns early.
        final long currentSecond = TimeUnit.MILLISECONDS.toSeconds(millis);
        if (lastSecond == currentSecond) {
            return;
        }
        lastSecond = currentSecond;

        final String timeText = formatTime(millis);
        playTimeText.setText(timeText);
    }

    // endregion Play Control

    // region Control Views

    public void toggleControls() {
        // Hiding on tap is immediate, without the fade.
        if (seekBarContainer.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            // showControls already shows the views and schedules the hide; showControlViews sets
            // them visible again.
            showControls();
            showControlViews();
        }
    }

    public void showControls() {
        // Removes any pending hide before posting a new one, so each call restarts the hideDelay
        // countdown.
        cancelAutoHide();
        hideHandler.postDelayed(hideControlsRunnable, hideDelay);
    }

    private void cancelAutoHide() {
        showControlViews();
        hideHandler.removeCallbacks(hideControlsRunnable);
    }

    public void hideControls() {
        seekBarContainer.setVisibility(View.GONE);
        playIcon.setVisibility(View.GONE);
    }

    private void showControlViews() {
        seekBarContainer.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.VISIBLE);
    }

    // endregion Control Views

    // region Util methods

    private static long toSecondsCeil(long millis) {
        // Adding 999 rounds up: 1 ms and 1000 ms give 1 second, 1001 ms gives 2.
        return TimeUnit.MILLISECONDS.toSeconds(millis + 999L);
    }

    private static String formatTime(long millis) {
        // Truncates to whole seconds; hours appear only when nonzero and are unpadded: 3725000 ms
        // gives 1:02:05, 59999 ms gives 00:59.
        final long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        final long seconds = totalSeconds % 60;
        final long minutes = (totalSeconds / 60) % 60;
        final long hours = totalSeconds / 3600;
        final String prefix = hours > 0 ? (hours + ":") : "";
        // Locale.US keeps the digits ASCII whatever the device locale.
        return prefix + String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private MediaController.MediaPlayerControl getMediaController() {
        // Null without a player fragment; callers fetch and check it on each use rather than
        // keeping it.
        return playerFragment != null ? playerFragment.getPlayerControl() : null;
    }

    // endregion Util methods
}
