/*
 * Wraps an ExoPlayer that renders into a TextureView inside an AspectRatioFrameLayout, plays HLS
 * or progressive URIs with an optional fallback playlist, and reports state, load errors, the
 * first frame and buffer levels to a weakly held Listener. play and playWithAudioOption build the
 * player, track selector and load control when none exists, prepare a media source when
 * needsPrepare is set, attach the current Surface and start a 200 ms buffer-monitor loop on the
 * handler. Video size changes drive the aspect ratio, rotation matrix and crop transforms of the
 * texture view according to cropMode and autoRotate. release tears the player down but keeps the
 * window index and position, so the next play call resumes there; destroy also detaches from the
 * texture view. Load errors other than socket timeouts switch to the next playlist entry by
 * releasing and playing again.
 */
package com.pf.exoplayer2.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.DebugTextViewHelper;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.base.Throwables;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;
import com.pf.exoplayer2.CustomRenderersFactory;
import com.pf.exoplayer2.Logger2;
import com.pf.exoplayer2.PlayerLoadControl;
import com.pf.exoplayer2.datasource.RetryingPfHttpDataSourceFactory;
import com.pf.exoplayer2.extractor.ExtractorFactory;
import com.pf.exoplayer2.hls.MediaSourceFactories;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class LivePlayer implements TextureView.SurfaceTextureListener, TrackFormatProvider {
    private final TextureView textureView;
    private final AspectRatioFrameLayout aspectFrame;
    /**
     * Weak reference: once the listener object is collected, the callbacks below are skipped,
     * because each call site checks get() for null.
     */
    private WeakReference<Listener> listenerRef;
    /**
     * Read again only by playNext; if the context has been collected by then, playWithAudioOption
     * returns without playing.
     */
    private WeakReference<Context> contextRef;
    private final View shutterView;
    private Surface surface;
    private final Handler handler;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Set when a player is built or after a player error; the next play call then creates,
     * attaches and prepares a media source and clears the flag.
     */
    private boolean needsPrepare;

    /**
     * With the two fields below this is the resume point: onTimelineChanged and release decide
     * whether it holds, release fills it, and the next player seeks to it before its source is
     * set.
     */
    private boolean hasTimeline;
    private int savedWindowIndex;
    private long savedPosition;

    private Timeline.Window window;
    private View controlsView;
    private TextView debugTextView;

    private DebugTextViewHelper debugHelper;

    private final String logTag = "LiverPlayer";

    private int videoWidth;
    private int videoHeight;

    private CropMode cropMode = CropMode.DEFAULT;

    private TextView playerStateView;
    /**
     * Load errors reported to the listener so far; cleared when the player reaches STATE_READY or
     * is released.
     */
    private int retryCount;

    private Player.Listener videoListener;

    private final DataSource.Factory dataSourceFactory;

    private MediaSourceEventListener loadErrorListener;

    private boolean audioDisabled;

    private boolean autoRotate;

    private Logger2 logger;

    private EventLogger eventLogger;


    /**
     * Fallback URIs, with empty strings dropped; playNext walks forward through them after a load
     * error that is not a timeout.
     */
    private ArrayList<Uri> playlist;

    private Uri currentUri;
    /**
     * Stored only so playNext can pass it back into playWithAudioOption.
     */
    private int sourceFlags;

    /**
     * Handed to aspectFrame.setResizeMode on each unrotated video size change, so setResizeMode
     * only affects later size changes.
     */
    private int resizeMode = 1;
    private VideoControlMode controlMode;

    public interface Listener {
        void onLoadError(IOException e, int retryCount);

        void onStateChanged(int playbackState);

        void onBufferHigh();

        void onBufferLow();

        void onBufferReconnect();

        void onBufferNormal();

        void onVideoRendered();
    }

    public static abstract class ListenerAdapter implements Listener {
        @Override
        public void onLoadError(IOException e, int retryCount) {
        }

        @Override
        public void onStateChanged(int playbackState) {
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
    }


    private final Player.Listener playerListener = new Player.Listener() {

        // Needs attachControls to have run first, since playerStateView is written on every state
        // change.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            logger.log("onPlayerStateChanged:" + stateName(playbackState));
            String text = "playWhenReady=" + playWhenReady + ", playbackState=";
            text += stateName(playbackState);

            // ready
            if (playbackState == Player.STATE_READY) {
                // Reaching ready clears the load-error count. onLoadError therefore reports
                // failures since playback last became ready or the player was released.
                retryCount = 0;
            }

            playerStateView.setText(text);
            if (listenerRef.get() != null) {
                listenerRef.get().onStateChanged(playbackState);
            }

        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // hasTimeline is true only for a non-empty timeline whose last window is not dynamic
            // (not live). It later decides whether a new player seeks to the saved position.
            boolean isSeekable = timeline != null && timeline.getWindowCount() > 0
                    && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;
            hasTimeline = isSeekable;
        }

        // Only renderer failures caused by decoder initialization produce a toast; every error
        // sets needsPrepare, so the next play call sets and prepares a new media source on the
        // same player.
        @Override
        public void onPlayerError(PlaybackException error) {
            logger.log("onPlayerError:" + (error != null ? error.getMessage() : ""));
            String errorString = null;
            // renderer error
            if (error instanceof ExoPlaybackException
                    && ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = ((ExoPlaybackException) error).getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder was chosen: the message tells a failed
                    // decoder query, a missing secure decoder or a missing decoder for the MIME
                    // type; otherwise the chosen decoder's name is shown.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = PfCommon.getContext().getString(R.string.pfexo_error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = PfCommon.getContext().getString(R.string.pfexo_error_no_secure_decoder,
                                    decoderInitializationException.mimeType);
                        } else {
                            errorString = PfCommon.getContext().getString(R.string.pfexo_error_no_decoder,
                                    decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = PfCommon.getContext().getString(R.string.pfexo_error_instantiating_decoder,
                                decoderInitializationException.codecInfo.name);
                    }
                }
            }
            if (errorString != null) {
                Toasts.showText(errorString);
            }
            needsPrepare = true;
        }
    };

    private View overlayView;

    private enum BufferState {
        Reconnect, High, Low, Normal
    }

    ;

    /**
     * Polls the buffered duration ahead of the playhead every 200 ms: above 10000 ms is Reconnect,
     * above 7000 High, below 3000 Low, and each of these callbacks repeats on every poll while the
     * value stays in its band. Between 3000 and 7000 the state is sticky: Normal fires once, from
     * Low only above 5000 and from High only below 5000; from Reconnect or Normal nothing changes
     * there.
     */
    private final Runnable bufferMonitor = new Runnable() {
        // Starts at Low, so the first Normal report needs more than 5000 ms buffered.
        BufferState bufferState = BufferState.Low;

        @Override
        public void run() {
            try {
                if (player == null) {
                    return;
                }

                // Example: buffered position 18000 and position 12500 give 5500 ms; after Low that
                // reports Normal, after High it stays High with no callback.
                long bufferedDurationMs = player.getBufferedPosition() - player.getCurrentPosition();
                if (bufferedDurationMs > 10000) {
                    bufferState = BufferState.Reconnect;
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onBufferReconnect();
                    }

                } else if (bufferedDurationMs > 7000) {
                    bufferState = BufferState.High;
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onBufferHigh();
                    }

                } else if (bufferedDurationMs < 3000) {
                    bufferState = BufferState.Low;
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onBufferLow();
                    }

                } else if (bufferState == BufferState.Low && bufferedDurationMs > 5000) {
                    bufferState = BufferState.Normal;
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onBufferNormal();
                    }

                } else if (bufferState == BufferState.High && bufferedDurationMs < 5000) {
                    bufferState = BufferState.Normal;
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onBufferNormal();
                    }

                }

                logger.log("[bufferMonitor] " + bufferState + "; " + bufferedDurationMs);
            } finally {
                // In finally, so the loop posts itself again even when the player is null or a
                // listener throws; only handler.removeCallbacks in release stops it.
                handler.postDelayed(this, 200);
            }
        }

    };

    /**
     * A null listener becomes an empty ListenerAdapter, and a null logger falls back to the shared
     * Logger2 instance; longTimeout picks 30000 ms instead of 4000 ms for both timeout arguments
     * of the HTTP data source factory.
     */
    public static LivePlayer create(Context context, AspectRatioFrameLayout contentFrame,
                                    Listener listener, boolean longTimeout, Logger2 logger) {
        return new LivePlayer(context, contentFrame,
                listener != null ? listener : new ListenerAdapter() {
                },
                longTimeout, logger
        );
    }


    /**
     * aspectFrame must contain a TextureView with id texture_view; the shutter view is optional.
     * Registering as the surface listener makes Surface creation and teardown follow the view.
     */
    private LivePlayer(Context context, AspectRatioFrameLayout aspectFrame,
                       Listener listener, boolean longTimeout, Logger2 customLogger) {
        this.contextRef = new WeakReference<>(context);

        this.logger = customLogger != null ? customLogger : Logger2.getInstance();

        logger.log("create player");

        this.aspectFrame = aspectFrame;

        this.textureView = (TextureView) aspectFrame.findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(this);

        this.shutterView = aspectFrame.findViewById(R.id.shutter);

        this.listenerRef = new WeakReference<>(listener);

        window = new Timeline.Window();

        handler = new Handler();

        // Kept as its own listener so release can remove it separately; it reshapes the frame and
        // texture whenever the decoded video size changes.
        this.videoListener = new Player.Listener() {

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                int width = videoSize.width;
                int height = videoSize.height;
                float pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio;
                logger.log("onVideoSizeChanged:(" + width + "," + height + ")");
                // Fades the shutter out on every size change and hides it when the animation ends;
                // showShutter makes it visible again.
                if (shutterView != null) {
                    Animation fadeOut = AnimationUtils.loadAnimation(PfCommon.getContext(), android.R.anim.fade_out);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            shutterView.setVisibility(View.GONE);

                        }
                    });
                    shutterView.startAnimation(fadeOut);
                }

                videoWidth = width;
                videoHeight = height;

                // With autoRotate on and a landscape video, the frame aspect is left as is and the
                // texture is rotated to fit the measured frame instead.
                Rotation rotation = getRotation();
                boolean disorient = false;
                if (rotation != Rotation.ROTATE_0) {
                    applyRotation(rotation, aspectFrame.getMeasuredWidth(), aspectFrame.getMeasuredHeight());
                } else {
                    // update backend video frame aspect ratio
                    float videoFrameAspratio = height == 0 ? 1
                            : width * pixelWidthHeightRatio / height;
                    // update frontend view aspect ratio
                    float parentAspratio = overlayView != null ? (float) overlayView.getMeasuredWidth() / overlayView.getMeasuredHeight() : 0F;
                    // In center-inside mode a parent narrower than the video, for example 0.5625
                    // against 1.778, shapes the frame to the parent, and scaleTextureX later
                    // widens the texture so the video keeps its proportions and overflows at the
                    // sides.
                    if (cropMode == CropMode.CENTER_INSIDE_MODE
                            && parentAspratio != 0
                            && parentAspratio < videoFrameAspratio) {
                        aspectFrame.setAspectRatio(parentAspratio);
                        Log.d(logTag, "CenterInside Mode: parentAspratio(" + parentAspratio + ") < " +
                                "videoFrameAspratio(" + videoFrameAspratio + ")");
                        disorient = true;
                    } else {
                        aspectFrame.setAspectRatio(videoFrameAspratio);
                        Log.d(logTag, "Normal Mode: parentAspratio(" + parentAspratio + ") / " +
                                "videoFrameAspratio(" + videoFrameAspratio + ")");
                    }
                    aspectFrame.setResizeMode(resizeMode);
                }
                // LIVE_CARD_MODE uses the card height dimension in place of the frame's measured
                // height; both translate modes move the texture up by a third of the part that
                // overflows.
                if (cropMode == CropMode.CENTER_INSIDE_MODE && disorient) {
                    int fixWidth = aspectFrame.getMeasuredWidth();
                    int fixHeight = aspectFrame.getMeasuredHeight();
                    scaleTextureX(fixWidth, fixHeight);
                } else if (cropMode == CropMode.TV_WALL_TRANSLATE_MODE) {
                    int fixWidth = aspectFrame.getMeasuredWidth();
                    int fixHeight = aspectFrame.getMeasuredHeight();
                    translateTextureY(fixWidth, fixHeight, 3);
                } else if (cropMode == CropMode.LIVE_CARD_MODE) {
                    int fixWidth = aspectFrame.getMeasuredWidth();
                    int fixHeight = DisplayUtils.getDimensionPixelSize(R.dimen.pfexo_live_card_height);
                    translateTextureY(fixWidth, fixHeight, 3);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (listenerRef.get() != null) {
                    listenerRef.get().onVideoRendered();
                }
            }
        };

        // Runs on handler, with which playWithAudioOption registers it. It forwards the error to
        // the player's analytics collector so the EventLogger sees it, counts it, informs the
        // listener, and moves to the next playlist entry unless the message names
        // SocketTimeoutException.
        this.loadErrorListener = new MediaSourceEventListener() {

            @Override
            public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException e, boolean wasCanceled) {
                logger.log("onLoadError: " + (loadEventInfo.dataSpec != null ? (Object) loadEventInfo.dataSpec.uri : "") + "\n\t" + Throwables.getStackTraceAsString(e));

                if (player != null) {
                    player.getAnalyticsCollector().onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, e, wasCanceled);
                }

                retryCount++;
                if (listenerRef.get() != null) {
                    listenerRef.get().onLoadError(e, retryCount);
                }

                // The test is on the message text: a null message, or one without the fully
                // qualified class name, counts as another failure and calls playNext.
                boolean isSocketException = e.getMessage() != null
                        && e.getMessage().contains(SocketTimeoutException.class.getName());
                if (!isSocketException) {
                    playNext();
                }
            }

        };


        String userAgent = "LivePlayer";
        RetryingPfHttpDataSourceFactory dataSrcFactory = new RetryingPfHttpDataSourceFactory(
                userAgent,
                null,
                longTimeout ? 30000 : 4000,
                longTimeout ? 30000 : 4000,
                true);

        // DefaultDataSource reads file, asset and content URIs itself and passes network URIs to
        // the retrying HTTP factory.
        this.dataSourceFactory = new DefaultDataSource.Factory(context, dataSrcFactory);
    }

    /**
     * The overlay's measured size gives the parent aspect ratio that CENTER_INSIDE_MODE compares
     * against.
     */
    public void setOverlayView(View view) {
        this.overlayView = view;
    }

    /**
     * Call before play: the state listener and the debug helper write into the two text views
     * looked up here, so controlsView must contain debug_text_view and player_state_view.
     */
    public void attachControls(View controlsView, boolean visible) {
        this.controlsView = controlsView;
        debugTextView = (TextView) controlsView.findViewById(R.id.debug_text_view);
        playerStateView = (TextView) controlsView.findViewById(R.id.player_state_view);

        setControlsVisible(visible);
    }


    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    /**
     * True from the first play call until release, whatever the playback state.
     */
    public boolean isPrepared() {
        return player != null;
    }

    /**
     * Replaces any earlier playlist; null or empty entries are skipped, so an all-empty call
     * leaves an empty list and playNext does nothing.
     */
    public void setPlaylist(String... uris) {
        this.playlist = new ArrayList<>();
        for (String uri : uris) {
            if (!TextUtils.isEmpty(uri)) {
                this.playlist.add(Uri.parse(uri));
            }
        }
    }

    /**
     * An empty override derives the type from the URI's path; otherwise from the override as a file
     * extension. Only HLS and other (progressive) are supported, and anything else throws
     * IllegalStateException.
     */
    private MediaSource createMediaSource(Uri uri, String overrideExtension) {
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
                : Util.inferContentTypeForExtension(overrideExtension);
        switch (type) {
            // HLS
            case C.CONTENT_TYPE_HLS:
                return new MediaSourceFactories.Builder(dataSourceFactory).createMediaSource(uri);
            // other (progressive)
            case C.CONTENT_TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory,
                        new ExtractorFactory().setAudioEnabled(!audioDisabled))
                        .createMediaSource(MediaItem.fromUri(uri));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    public void play(Context context, boolean playWhenReady, Uri uri, int sourceFlag, VideoControlMode controlMode) {
        playWithAudioOption(context, playWhenReady, uri, sourceFlag, controlMode, false);
    }

    /**
     * A null context is ignored. The URI, flags and control mode are recorded for playNext even
     * when an existing player is reused.
     */
    public void playWithAudioOption(Context context, boolean playWhenReady, Uri uri, int sourceFlag,
                                    VideoControlMode controlMode, boolean disableAudio) {
        if (context == null) {
            return;
        }

        this.currentUri = uri;
        this.sourceFlags = sourceFlag;
        this.controlMode = controlMode;

        // Built only when no player exists; with a player present, a new source is loaded only if
        // needsPrepare is set, so a new URI on a running player with no error is recorded but not
        // loaded.
        if (player == null) {
            logger.log("preparePlayer:" + uri);
            trackSelector = new DefaultTrackSelector(context);

            // Must follow the selector's creation, because setAudioDisabled does nothing while
            // trackSelector is null; it also sets audioDisabled, which createMediaSource hands to
            // the extractor.
            setAudioDisabled(disableAudio);

            LoadControl loadControl;
            switch (controlMode) {
                case HIGH_LATENCY:
                case CAPTION: {
                    // In order: minimum buffer 15000 ms, maximum 30000 ms, 2500 ms buffered before
                    // playback starts, 10000 ms after a rebuffer.
                    loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                            15000, 30000, 2500, 10000).build();
                    break;
                }
                default:
                    loadControl = PlayerLoadControl.createLoadControl();
                    break;
            }

            player = new ExoPlayer.Builder(context, new CustomRenderersFactory(context))
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(context))
                    .build();

            // The seek is issued before the media source is set, and setMediaSource below keeps
            // it.
            if (hasTimeline) {
                // unset position
                if (savedPosition == C.TIME_UNSET) {
                    player.seekToDefaultPosition(savedWindowIndex);
                } else {
                    player.seekTo(savedWindowIndex, savedPosition);
                }
            }

            player.addListener(playerListener);
            player.addListener(videoListener);


            //Add Event Logger
            player.addAnalyticsListener(eventLogger = new EventLogger(trackSelector));

            player.setPlayWhenReady(playWhenReady);

            debugHelper = new DebugTextViewHelper(player, debugTextView);
            debugHelper.start();

            needsPrepare = true;
        }

        if (needsPrepare) {
            MediaSource mediaSource = createMediaSource(uri, "");

            mediaSource.addEventListener(handler, loadErrorListener);

            // resetPosition is false when a resume point exists, so the seek above survives;
            // otherwise playback starts at the default position.
            player.setMediaSource(mediaSource, !hasTimeline);
            player.prepare();
            needsPrepare = false;
        }

        // surface may still be null if the texture is not yet available; onSurfaceTextureAvailable
        // attaches it later. Each call posts one more monitor run after 200 ms.
        if (player != null) {
            player.setVideoSurface(surface);
            handler.postDelayed(bufferMonitor, 200);
        }

    }

    /**
     * Saves the window index, and the position when the window is seekable. It keeps hasTimeline
     * only for a seekable on-demand window not played to its end, and resets retryCount. Listeners are removed before the player is released.
     * Without a player, only the pending monitor runs are cancelled.
     */
    public void release() {
        // Cancelled first, so the monitor also stops when release is called without a player.
        handler.removeCallbacks(bufferMonitor);
        if (player != null) {
            logger.log("releasePlayer:" + this.currentUri);
            logger.flush();
            if (debugHelper != null) {
                debugHelper.stop();
                debugHelper = null;
            }
            savedWindowIndex = player.getCurrentMediaItemIndex();
            savedPosition = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            // Example: a seekable on-demand window 1 paused at 42000 ms saves (1, 42000); an ended
            // player or a non-seekable window clears hasTimeline, so the next player starts at the
            // default position.
            hasTimeline = hasTimeline && player.getPlaybackState() != Player.STATE_ENDED
                    && timeline != null && !timeline.isEmpty()
                    && timeline.getWindow(savedWindowIndex, window).isSeekable;
            if (hasTimeline) {
                savedPosition = player.getCurrentPosition();
            }

            // Listeners are removed first so no callback reaches this object while the player is
            // released.
            player.removeListener(playerListener);
            player.removeListener(videoListener);
            player.removeAnalyticsListener(eventLogger);

            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
            retryCount = 0;
        }
    }


    /**
     * Releases the player and lets go of the texture view; the object is not played again.
     */
    public void destroy() {
        release();
        // After this the Surface is released and no new one is created, so later play calls have
        // nothing to render into.
        textureView.setSurfaceTextureListener(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * True while a player exists and is set to play when ready.
     */
    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * The track groups that the renderer of a track type (C.TRACK_TYPE_*) was offered, or an
     * empty array before the tracks are known.
     */
    public TrackGroupArray getTrackGroups(int trackType) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector != null
                ? trackSelector.getCurrentMappedTrackInfo() : null;
        int renderer = rendererIndexOf(info, trackType);
        // info is non-null whenever renderer is 0 or more, since rendererIndexOf returns -1 for
        // null info.
        return renderer < 0 ? TrackGroupArray.EMPTY : info.getTrackGroups(renderer);
    }

    /**
     * Plays the track at index of a track type, counting the tracks of its groups in order; a
     * negative index turns the type off.
     */
    public void selectTrack(int trackType, int index) {
        if (trackSelector == null) {
            return;
        }
        // A negative index disables the type and adds no override; an index past all groups
        // enables the type and leaves any earlier override in place.
        DefaultTrackSelector.Parameters.Builder parameters = trackSelector.buildUponParameters()
                .setTrackTypeDisabled(trackType, index < 0);
        TrackGroupArray groups = getTrackGroups(trackType);
        // Example: groups of 2 and 3 tracks with index 3: group 0 covers 0 to 1, so the override
        // picks track 1 of group 1.
        for (int g = 0, first = 0; index >= 0 && g < groups.length; first += groups.get(g).length, g++) {
            if (index < first + groups.get(g).length) {
                parameters.setOverrideForType(new TrackSelectionOverride(groups.get(g), index - first));
                break;
            }
        }
        trackSelector.setParameters(parameters);
    }

    /**
     * The first renderer of the type wins; -1 when info is null or no renderer matches.
     */
    private static int rendererIndexOf(MappingTrackSelector.MappedTrackInfo info, int trackType) {
        for (int i = 0; info != null && i < info.getRendererCount(); i++) {
            if (info.getRendererType(i) == trackType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Covers the video until the next size change fades it out.
     */
    public void showShutter() {
        if (shutterView != null) {
            shutterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No effect before play creates the selector; playNext calls it with false after each switch.
     */
    public void setVideoDisabled(boolean disable) {
        if (trackSelector != null) {
            // video track type
            trackSelector.setParameters(
                    trackSelector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, disable));
        }
    }

    /**
     * The argument is a track type; false without a player or before tracks are mapped, and also
     * when renderers exist but cannot play the tracks.
     */
    public boolean hasTextTrack(int subtite) {
        boolean hasTrack = false;
        if (player != null && trackSelector != null) {
            if (trackSelector.getCurrentMappedTrackInfo() != null) {
                // a track type (text is 3) that some renderer can play
                if (trackSelector.getCurrentMappedTrackInfo().getTypeSupport(subtite)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_PLAYABLE_TRACKS) {
                    hasTrack = true;
                }
            }
        }
        return hasTrack;
    }

    /**
     * Without a selector neither the parameter nor the audioDisabled field changes.
     */
    public void setAudioDisabled(boolean disable) {
        if (trackSelector != null) {
            DefaultTrackSelector.Parameters.Builder parameters = trackSelector.buildUponParameters();
            this.audioDisabled = disable;
            // audio track type
            trackSelector.setParameters(parameters.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, disable));
        }
    }

    /**
     * The volume is not stored, so a player built after release starts at full volume.
     */
    public void setMuted(boolean mute) {
        if (player == null) {
            return;
        }
        if (mute) {
            player.setVolume(0f);
        } else {
            player.setVolume(1f);
        }
    }

    /**
     * All three views from attachControls must exist.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            controlsView.setVisibility(View.VISIBLE);
            debugTextView.setVisibility(View.VISIBLE);
            playerStateView.setVisibility(View.VISIBLE);
        } else {
            controlsView.setVisibility(View.GONE);
            debugTextView.setVisibility(View.GONE);
            playerStateView.setVisibility(View.GONE);
        }
    }

    public void onPlaybackInfo(int windowIndex, int periodIndex) {
    }


    /**
     * Only ROTATE_0 or ROTATE_90 can result, ROTATE_90 only with autoRotate on and a landscape
     * video.
     */
    private Rotation getRotation() {
        if (autoRotate) {
            return videoWidth > videoHeight ? Rotation.ROTATE_90 : Rotation.ROTATE_0;
        }
        return Rotation.ROTATE_0;
    }

    /**
     * Example: frame 1080x1920 and video 1920x1080: rotate 90 degrees about (540, 960), px is
     * 1.778, so x scales by 0.5625 and y by 1.778 about the center. ROTATE_0 and ROTATE_180 leave
     * the transform untouched.
     */
    private void applyRotation(Rotation rotation, int parentw, int parenth) {
        Matrix matrix = new Matrix();

        float w = (float) parentw / 2, h = (float) parenth / 2;
        switch (rotation) {
            case ROTATE_90:
            case ROTATE_270:
                matrix.postRotate(rotation.degree, w, h);
                float px = (float) parenth / parentw;
                float videoAspect = (float) videoWidth / videoHeight;
                matrix.postScale(1 / px, videoAspect, w, h);
                textureView.setTransform(matrix);
                break;
        }
    }


    private enum Rotation {
        ROTATE_0(0f), ROTATE_90(90f), ROTATE_180(180f), ROTATE_270(270f);
        final float degree;

        Rotation(float degree) {
            this.degree = degree;
        }
    }


    /**
     * Picks the texture adjustment made on each video size change: none, a shift by a third of the
     * overflow within the frame or the card height, or center-inside shaping with horizontal
     * scaling.
     */
    public enum CropMode {
        DEFAULT, TV_WALL_TRANSLATE_MODE, LIVE_CARD_MODE, CENTER_INSIDE_MODE
    }

    /**
     * If no player exists yet, the next play call attaches this Surface.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = new Surface(surface);
        if (player != null) {
            this.player.setVideoSurface(this.surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Rotation rotation = getRotation();
        if (rotation != Rotation.ROTATE_0) {
            applyRotation(rotation, width, height);
        }
    }

    /**
     * The player is detached before the Surface is released so it never renders into a released
     * surface; returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            player.clearVideoSurface();
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Example: frame 900x1600 and video 1920x1080 give renderWidth 2844, so scaleX is 3.16.
     */
    private void scaleTextureX(int parentWidth, int parentHeight) {
        int renderWidth = (int) ((float) parentHeight * videoWidth / videoHeight);
        float x = (float) renderWidth / parentWidth;
        textureView.setScaleX(x);
        Log.d(logTag, "setTextureTranslationX:" + x);
    }

    /**
     * Example: width 1080 and video 720x1280 give renderHeight 1920; with height 1500 the overflow
     * is 420, and divide 3 moves the texture up 140. A video shorter than the area is not moved.
     */
    private void translateTextureY(int width, int height, int divide) {
        int renderHeight = (int) ((float) width * videoHeight / videoWidth);
        int invisibleAreaHeight = renderHeight - height;
        int offset = invisibleAreaHeight / divide;
        if (offset < 0) {
            offset = 0;
        } else {
            offset = offset * -1;
        }
        textureView.setTranslationY(offset);
    }

    /**
     * With one value, ObjectAnimator animates from the current translation to translationFrom over
     * 500 ms.
     */
    public void animateTranslationY(int translationFrom) {
        ObjectAnimator translateY = ObjectAnimator.ofFloat(textureView, View.TRANSLATION_Y,  translationFrom);
        translateY.setDuration(500);
        translateY.start();
    }

    /**
     * trackIndex serves as a renderer index into both the selections and the mapped info; 0 when
     * there is no player, selection or mapping.
     */
    @Override
    public int getFormatSupport(int trackIndex) {
        if (player == null) {
            return 0;
        }
        TrackSelection selection = player.getCurrentTrackSelections().get(trackIndex);
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (selection == null || info == null) {
            return 0;
        }
        // The support of the selection's first track, as its renderer reported it.
        int groupIndex = info.getTrackGroups(trackIndex).indexOf(selection.getTrackGroup());
        return groupIndex < 0 ? 0 : info.getTrackSupport(trackIndex, groupIndex, selection.getIndexInTrackGroup(0));
    }

    @Override
    public Format getFormat(int trackIndex, int formatIndex) {
        // null without a player or when that renderer has no selection.
        if (player == null) {
            return null;
        }
        TrackSelection selection = player.getCurrentTrackSelections().get(trackIndex);
        return selection != null ? selection.getFormat(formatIndex) : null;
    }

    @Override
    public int getTrackType(int rendererIndex) {
        if (player == null) {
            return 0;
        }
        TrackSelection selection = player.getCurrentTrackSelections().get(rendererIndex);
        // 0 without a player or when that renderer has no selection.
        return selection != null ? selection.getTrackGroup().type : 0;
    }

    public static String stateName(int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                return "idle";
            case Player.STATE_BUFFERING:
                return "buffering";
            case Player.STATE_READY:
                return "ready";
            case Player.STATE_ENDED:
                return "ended";
            default:
                return "unknown";
        }
    }

    /**
     * Needs a player and a non-empty playlist. Releasing saves the resume point; the last entry is
     * played again. Example with [a, b, c]: a goes to b, c stays c, and a URI not in the list goes
     * to b.
     */
    private void playNext() {
        if (player == null || CollectionUtils.isEmpty(this.playlist)) {
            return;
        }

        if (this.isPrepared()) {
            this.release();
        }

        int currentIndex = indexOfCurrentUri();
        if (currentIndex != this.playlist.size() - 1) {
            currentIndex++;
        }

        playWithAudioOption(contextRef.get(), true, playlist.get(currentIndex), this.sourceFlags, this.controlMode, this.audioDisabled);
        setVideoDisabled(false);
    }

    /**
     * URIs are compared by their string form; a URI not in the list gives 0.
     */
    private int indexOfCurrentUri() {
        int index = 0;
        for (Uri uri : this.playlist) {
            if (uri.toString().equals(currentUri.toString())) {
                return index;
            }
            index++;
        }

        return 0;
    }

    public void pause(){
        if (isPrepared() && player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void resume(){
        if (isPrepared() && player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * null until the texture has a Surface; the bitmap is sized to the last reported video
     * dimensions.
     */
    public Bitmap captureFrame() {
        if (surface == null) {
            return null;
        }
        return textureView.getBitmap(videoWidth, videoHeight);
    }


    /**
     * This instance's logger only while a player exists; otherwise the shared instance.
     */
    public Logger2 getLogger() {
        return isPrepared() && logger != null ? logger : Logger2.getInstance();
    }


    public void setCropMode(CropMode mode) {
        this.cropMode = mode;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }


    /**
     * The controller wraps the current player object, which release later releases; null before
     * play.
     */
    public PlayerController createDebugHelper() {
        return isPrepared() ? new PlayerController(this.player) : null;
    }

    /**
     * Seeks to 0 in the current window and resumes; no effect without a player.
     */
    public void restart() {
        if (isPrepared() && player != null) {
            player.seekTo(0L);
            player.setPlayWhenReady(true);
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public enum VideoControlMode {HIGH_LATENCY, CAPTION, NORMAL}

}
