/*
 * Shows a floating dialog that cannot be cancelled, which can also appear over the lock screen. It
 * plays an intro video with a cover image, play and pause on tap, and a mute toggle. On creation
 * it binds the views, creates a LivePlayer on the video frame and subscribes twice to the network
 * manager's instance task: once to load the cover and once to start the intro muted. Both
 * subscriptions sit in a CompositeDisposable that dismiss clears, after it stops playback and
 * before it runs the onDismiss callback. The player listener brings back the cover and play button
 * on state 4 and hides them on the first rendered frame.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.dialogs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils2;
import com.pf.exoplayer2.ui.LivePlayer;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;

import daltarex.DaltaRexPrefs;
import daltarex.LivePlayers;

import ui.dialogs.BaseDialog;
import utility.WindowUtil;

public final class VideoFloatingDialog extends BaseDialog {
    private final Activity activity;
    private final Runnable onDismiss;

    private LivePlayer player;
    private AspectRatioFrameLayout videoFrame;
    private ImageView previewImage;
    private View playButton;
    private ImageView muteButton;
    /**
     * Starts true to match the muted autoplay that initViews starts; it is changed only through
     * setMuted, so the icon always matches it.
     */
    private volatile boolean muted = true;

    /**
     * Holds the network subscriptions; dismiss clears it so results that arrive later do not reach
     * the views.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps are ignored when getActivity() returns null.
            if (getActivity() == null) {
                return;
            }
            if (!YMKNetworkAPI.isAvailable()) {
                VideoConsultationUtility.showUnavailableNotice(getActivity());
                return;
            }
            // A prepared player toggles between pause and resume; a duration of 0 counts as
            // playing, so that tap pauses. An unprepared player loads the intro again with the
            // current mute state, e.g. muted false gives loadIntro(false), which plays with sound.
            if (player.isPrepared()) {
                if (player.createDebugHelper().getDuration() == 0 || player.createDebugHelper().isPlaying()) {
                    player.pause();
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    player.resume();
                    playButton.setVisibility(View.GONE);
                    previewImage.setVisibility(View.GONE);
                }
            } else {
                loadIntro(muted);
            }
        }
    };

    private final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (player == null) {
                return;
            }
            // Mute toggles only while a prepared player is playing; taps while paused or loading
            // do nothing.
            if (player.isPrepared() && player.createDebugHelper().isPlaying()) {
                setMuted(!muted);
                player.setMuted(muted);
            }
        }
    };

    private final LivePlayer.Listener playerListener = new LivePlayer.ListenerAdapter() {
        @Override
        public void onStateChanged(int playbackState) {
            // On state 4 the cover and play button are shown again and the player is released.
            if (playbackState == 4) {
                previewImage.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                player.release();
            }
        }

        @Override
        public void onVideoRendered() {
            // The first rendered frame hides the cover and play button so the video is visible.
            playButton.setVisibility(View.GONE);
            previewImage.setVisibility(View.GONE);
        }
    };

    private VideoFloatingDialog(Builder builder) {
        super(builder.activity, builder.layoutId);
        this.activity = builder.activity;
        this.onDismiss = builder.onDismiss;

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttachedToWindow() {
        WindowUtil.showOverLockScreen(this);
    }

    @Override
    public void dismiss() {
        // onDismiss runs without a null check, so it has to be set on the Builder before the
        // dialog is dismissed.
        super.dismiss();
        stopPlayback();
        disposables.clear();
        onDismiss.run();

        VideoConsultationUtility.Logger2.logDebug("VideoFloatingDialog", "VideoFloatingDialog dismiss.");
    }

    private void initViews() {
        videoFrame = findViewById(R.id.video_frame);
        playButton = findViewById(R.id.btnPlay);
        previewImage = findViewById(R.id.introVideoPreview);
        muteButton = findViewById(R.id.btnMute);
        View statusView = findViewById(R.id.status_view);
        View dismiss = findViewById(R.id.btnDismiss);

        videoFrame.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        previewImage.setOnClickListener(playClickListener);
        muteButton.setOnClickListener(muteClickListener);
        dismiss.setOnClickListener(VideoFloatingDialog.this::onCloseClicked);

        // The player renders into videoFrame and reports through playerListener; attachControls
        // gets the status view and the developer preference flag.
        player = LivePlayer.create(getActivity(), videoFrame, playerListener, false, LivePlayers.getPlayerLogger());
        player.setAutoRotate(true);
        player.attachControls(statusView, DaltaRexPrefs.isDeveloperShowPlayerStatusView());


        // This subscription only loads the cover; if it fails, showError still makes the video
        // frame visible.
        disposables.add(DoNetworkManager.getInstanceTask().toSingle()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showIntro, this::showError));

        // The second subscription starts the intro at once, muted.
        loadIntro(true);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void showIntro(DoNetworkManager manager) throws Exception {
        // An incomplete response is turned into an error, so it goes to showError instead of
        // loading a cover.
        if (manager == null || manager.response == null || manager.response.misc == null) {
            throw new IllegalArgumentException("The response is null");
        }

        loadCover(manager.response.misc.introCover);
    }

    private void showError(Throwable e) throws Exception {
        videoFrame.setVisibility(View.VISIBLE);
        Log.d("VideoFloatingDialog", e.toString());
    }

    private void loadIntro(boolean autoPlay) {
        disposables.add(DoNetworkManager.getInstanceTask().toSingle()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> handleIntroResponse(autoPlay, response), VideoFloatingDialog::logError)
        );
    }

    /**
     * An incomplete response is ignored here without an error. Both subscriptions can finish in
     * either order, so the cover is loaded only if the preview has no drawable yet.
     */
    private void handleIntroResponse(final boolean autoPlay, DoNetworkManager manager) throws Exception {
        if (manager == null || manager.response == null || manager.response.misc == null) {
            return;
        }
        String introUrl = manager.response.misc.introVideo;
        String coverUrl = manager.response.misc.introCover;
        if (previewImage.getDrawable() == null && !StringUtils2.isEmpty(coverUrl)) {
            loadCover(coverUrl);
        }
        if (introUrl != null) {
            Uri uri = Uri.parse(introUrl);
            // ExoPlayer guesses the stream type from the last path segment; for example, a segment
            // ending in .m3u8 gives the HLS type.
            int extension = Util.inferContentType(uri.getLastPathSegment());
            playVideo(uri, extension, autoPlay);
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        Log.d("VideoFloatingDialog", throwable.toString());
    }

    private void loadCover(String uri) {
        // The video frame becomes visible on success, on failure and on clear; a clear also
        // removes the preview image.
        Glide.with(activity)
                .load(uri)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .into(new CustomViewTarget<ImageView, Drawable>(previewImage) {
                    @Override
                    public void onLoadFailed(Drawable placeholder) {
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        previewImage.setImageDrawable(resource);
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                        previewImage.setImageDrawable(null);
                        videoFrame.setVisibility(View.VISIBLE);
                    }
                });

    }

    private void playVideo(Uri uri, int extension, boolean autoPlay) {
        final Activity activity = getActivity();
        // Playback is skipped when the activity does not pass the hangup filter, for example after
        // it has gone.
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }

        player.play(activity, true, uri, extension, LivePlayer.VideoControlMode.NORMAL);

        // autoPlay means muted here: the automatic first start is silent, while a replay by tap
        // keeps the mute state passed in from the listener.
        if (autoPlay) {
            player.setMuted(true);
            setMuted(true);
        } else {
            player.setMuted(false);
            setMuted(false);
        }
    }

    private void setMuted(boolean muted) {
        this.muted = muted;
        muteButton.setImageResource(muted ? R.drawable.btn_1on1_intro_video_sound_off : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private void stopPlayback() {
        // Releases a prepared player, then shows the player's shutter over the video frame.
        pausePlayback();
        player.showShutter();
    }

    private void pausePlayback() {
        // Only a prepared player is released; the play button and cover come back so the user can
        // start the video again.
        if (player != null && player.isPrepared()) {
            player.release();
            playButton.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The layout is fixed; onDismiss has to be set, because dismiss runs it without a check.
     */
    public static class Builder {
        private final Activity activity;
        private final int layoutId;

        private Runnable onDismiss;

        public Builder(Activity activity) {
            this.activity = activity;
            this.layoutId = R.layout.dialog_floating_video;
        }

        public Builder setOnDismiss(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }

        public VideoFloatingDialog build() {
            return new VideoFloatingDialog(this);
        }

        /**
         * Logs the show only after the dialog has been shown.
         */
        public VideoFloatingDialog show() {
            VideoFloatingDialog floatingVideoDialog = build();
            floatingVideoDialog.show();

            VideoConsultationUtility.Logger2.logDebug("VideoFloatingDialog", "VideoFloatingDialog show.");
            return floatingVideoDialog;
        }
    }
}
