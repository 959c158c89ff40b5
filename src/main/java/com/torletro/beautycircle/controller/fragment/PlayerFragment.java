/*
 * Hosts a LivePlayer that plays one content Uri taken from the fragment arguments in onCreateView.
 * onActivityCreated installs the shared cookie manager as the process-wide default and creates the
 * player in the inflated video frame, so initPlayer must follow onCreateView. Playback resumes and
 * pauses with the lifecycle: above SDK 23 through onStart and onStop, otherwise resuming in
 * onResume, and the player is released in onDestroyView. A PlayerProfile, FULL_SCREEN unless a
 * subclass overrides getProfile, decides muting and whether backgrounding releases the player.
 * Load errors and state changes are forwarded to an optional listener, and captureFrame saves the
 * current frame as a JPEG in app storage.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.io.IO;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.exoplayer2.ui.LivePlayer;
import com.pf.exoplayer2.ui.PlayerController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * This fragment is used to display video player.
 */
public class PlayerFragment extends Fragment implements LivePlayer.Listener {
    protected LivePlayer player;
    private View replayAreaView;
    private LivePlayer.Listener playerListener;
    private Uri contentUri;
    private int contentType;
    private boolean embedded;

    /**
     * Both profiles have enableBackgroundAudio false, so pauseForBackground releases the player
     * for either; EMBEDDED is additionally muted.
     */
    enum PlayerProfile {
        EMBEDDED(false, true),
        FULL_SCREEN(false, false);

        boolean enableBackgroundAudio;
        boolean alwaysMute;

        PlayerProfile(boolean enableBackgroundAudio, boolean alwaysMute) {
            this.enableBackgroundAudio = enableBackgroundAudio;
            this.alwaysMute = alwaysMute;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        replayAreaView = inflater.inflate(R.layout.bc_layout_unit_replay_video_area, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            contentUri = bundle.getParcelable("CONTENT_URI");
            contentType = bundle.getInt("CONTENT_TYPE", 3);
            // VIEW_TYPE selects the resize mode passed to the player in initPlayer.
            embedded = bundle.getBoolean("VIEW_TYPE", false);
        }
        return replayAreaView;
    }

    /**
     * Needs initPlayer to have run; does nothing when the fragment is no longer attached to an
     * activity.
     */
    protected final void startPlayback() {
        if (getActivity() != null) {
            player.playWithAudioOption(getActivity(), false, contentUri, contentType, LivePlayer.VideoControlMode.NORMAL, getProfile().alwaysMute);
            player.setVideoDisabled(false);
        }
    }

    /**
     * Releases rather than pauses, so resumePlayback later sees an unprepared player and restarts
     * from contentUri through startPlayback.
     */
    protected final void pausePlayer() {
        if (player.isPrepared()) {
            player.release();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("Lifecycle: onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // The cookie manager is static and installed process-wide, so every instance shares it and
        // it is set only when not already the default.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        initPlayer(getActivity());
    }

    public void initPlayer(Activity activity) {
        player = LivePlayer.create(activity,
                (AspectRatioFrameLayout) replayAreaView.findViewById(R.id.video_frame),
                this,
                false,
                null);
        player.setResizeMode(embedded ? 1 : 0);
        player.attachControls(activity.findViewById(R.id.status_view), DeveloperUtils.isDeveloperMode());
    }

    @Override
    public void onPause() {
        Log.d("Lifecycle: onPause");
        super.onPause();
        // Only the debug controller is paused here; the player itself keeps running until onStop
        // or onDestroyView.
        if (player != null && player.createDebugHelper() != null) {
            player.createDebugHelper().pause();
        }
    }

    @Override
    public void onStop() {
        Log.d("Lifecycle: onStop");
        super.onStop();
        // Above SDK 23 the start and stop callbacks drive playback; at 23 and below playback
        // resumes in onResume instead.
        if (Util.SDK_INT > 23) {
            pauseForBackground();
        }
    }

    @Override
    public void onStart() {
        Log.d("Lifecycle: onStart");
        super.onStart();
        if (Util.SDK_INT > 23) {
            resumePlayback();
        }
    }

    @Override
    public void onResume() {
        Log.d("Lifecycle: onResume");
        super.onResume();
        if (Util.SDK_INT <= 23) {
            resumePlayback();
        }
    }

    @Override
    public void onDestroyView() {
        Log.d("Lifecycle: onDestroyView");
        super.onDestroyView();
        releasePlayer();
    }

    /**
     * An unprepared player is started from scratch; a prepared one only has video output
     * re-enabled.
     */
    public void resumePlayback() {
        if (player == null) {
            return;
        }
        if (!player.isPrepared()) {
            startPlayback();
        } else {
            player.setVideoDisabled(false);
        }
    }

    public void pauseForBackground() {
        if (player == null || !player.isPrepared()) {
            return;
        }
        // With background audio off the player is released; otherwise only video output is
        // disabled and audio keeps playing.
        if (!getProfile().enableBackgroundAudio) {
            pausePlayer();
        } else {
            player.setVideoDisabled(true);
        }
    }

    protected void releasePlayer() {
        pausePlayer();
    }

    protected PlayerProfile getProfile() {
        return PlayerProfile.FULL_SCREEN;
    }

    // LivePlayer.Listener callbacks.
    @Override
    public void onLoadError(IOException e, int retryCount) {
        if (playerListener != null) {
            playerListener.onLoadError(e, retryCount);
        }
    }

    @Override
    public void onVideoRendered() {
    }

    @Override
    public void onBufferReconnect() {
    }

    @Override
    public void onBufferLow() {
    }

    @Override
    public void onBufferNormal() {
    }

    @Override
    public void onBufferHigh() {
    }

    /**
     * Every state is forwarded to the listener; buffering is logged and the ready state mutes
     * audio for always-mute profiles.
     */
    @Override
    public void onStateChanged(int state) {
        // buffering
        if (state == 2) {
            Log.d(PlayerFragment.getStateName(state));
        }
        // ready
        if (state == 3) {
            if (getProfile().alwaysMute) {
                player.setAudioDisabled(true);
            }
        }
        if (playerListener != null) {
            playerListener.onStateChanged(state);
        }
    }

    public PlayerController getPlayerControl() {
        return player != null ? player.createDebugHelper() : null;
    }

    public void setPlayerListener(LivePlayer.Listener listener) {
        playerListener = listener;
    }

    /**
     * Returns Uri.EMPTY when the player yields no bitmap; requires the player to have been
     * created.
     */
    public final Uri captureFrame() {
        Bitmap bitmap = player.captureFrame();
        return bitmap == null ? Uri.EMPTY : saveBitmap(bitmap);
    }

    /**
     * Each call empties the videoframe directory first, so earlier captures are deleted; any
     * failure is logged and Uri.EMPTY is returned.
     */
    private synchronized Uri saveBitmap(Bitmap bitmap) {
        Uri uri = Uri.EMPTY;
        FileOutputStream out = null;
        try {
            String parentPath = PfCommon.getContext().getFilesDir().getAbsolutePath() + "/videoframe";
            File parent = new File(parentPath);
            if (parent.exists()) {
                FileUtils2.deleteContents(parent);
            } else {
                parent.mkdir();
            }
            // The file name is the current time in milliseconds, and the frame is written as JPEG
            // at quality 90.
            File imgFile = new File(parentPath, Long.toString(System.currentTimeMillis()) + ".jpg");
            out = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            uri = Uri.fromFile(imgFile);
        } catch (Throwable t) {
            Log.d(t);
        } finally {
            IO.closeQuietly(out);
        }
        return uri;
    }

    /**
     * Values outside 1 to 4 map to "?".
     */
    public static String getStateName(int state) {
        switch (state) {
            case 1:
                return "Idle";
            case 2:
                return "Buffering";
            case 3:
                return "Ready";
            case 4:
                return "Ended";
        }
        return "?";
    }

    protected static final CookieManager cookieManager = new CookieManager();
    static {
        // Accepts cookies only from the server that set them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
}
