package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.R;

import daltarex.pages.live.fragment.AudienceFragment;
import daltarex.pages.live.fragment.LiveFragmentFactory;

/**
 * Plays an ended live show again: the replay of the room that the intent names (its room info
 * under "BaseLiveFragment_KEY_LIVE_ROOM_INFO", with the replay as its content).
 */
public class LiveReplayActivity extends BaseLivePlayerActivity {

    private AudienceFragment replayFragment;
    private AudienceLiveSupport liveSupport;

    @Override
    protected int getLayoutResId() {
        return R.layout.bc_activity_live_replay;
    }

    @Override
    protected AudienceLiveSupport getLiveSupport() {
        return liveSupport;
    }

    @Override
    protected void onPermissionGranted(Bundle savedInstanceState) {
        showReplay();
    }

    @Override
    protected void reloadFromIntent(Intent intent) {
        // The base class has already taken the new room from the intent.
        showReplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (replayFragment != null) {
            replayFragment.onForegroundChanged(true);
        }
    }

    /**
     * Off screen the replay stops and its watch ends (the last watch time and the leave are
     * reported), as PostActivity's pause does for its replay.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (replayFragment != null) {
            replayFragment.onForegroundChanged(false);
        }
    }

    private void showReplay() {
        replayFragment = LiveFragmentFactory.create(LiveFragmentFactory.AudienceType.REPLAY)
                .setRootId(R.id.live_replay_container)
                .setLiveRoomInfo(liveRoomInfo)
                .build();
        liveSupport = new AudienceLiveSupport(this, replayFragment, liveRoomInfo);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.live_replay_container, replayFragment)
                .commitNowAllowingStateLoss();
        replayFragment.onForegroundChanged(true);
    }
}
