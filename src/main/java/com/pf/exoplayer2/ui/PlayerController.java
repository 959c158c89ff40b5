/*
 * Adapts a Player to Android's MediaController.MediaPlayerControl so a MediaController can start,
 * pause and seek it. Durations and positions are milliseconds narrowed to int, reported as 0 while
 * the duration is unset, and seeks are clamped to the known duration. It also exposes playback
 * speed and the raw buffered and current positions as longs.
 */
package com.pf.exoplayer2.ui;

import android.widget.MediaController;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

public class PlayerController implements MediaController.MediaPlayerControl {
    private final Player player;


    public PlayerController(Player player) {
        this.player = player;
    }

    @Override
    public int getAudioSessionId() {
        // No audio session id is offered; callers must not ask for one.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getBufferPercentage() {
        return player.getBufferedPercentage();
    }

    @Override
    public int getCurrentPosition() {
        // While getDuration() equals Long.MIN_VALUE + 1, the unset marker, position and duration report 0.
        return player.getDuration() == C.TIME_UNSET ? 0 : (int) player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration() == C.TIME_UNSET ? 0 : (int) player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // Reflects playWhenReady, so it stays true while buffering.
        return player.getPlayWhenReady();
    }

    @Override
    public void start() {
        player.setPlayWhenReady(true);
    }
    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void seekTo(int i) {
        // Example: with a duration of 60000, seekTo(-5) goes to 0 and seekTo(90000) to 60000; with
        // the duration unset every seek goes to 0.
        long pos = player.getDuration() == C.TIME_UNSET ? 0L : Math.min(Math.max(0, i), getDuration());
        player.seekTo(pos);
    }

    @Override
    public boolean canPause() { return true; }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    public void setPlaybackSpeed(float speed) {
        // The PlaybackParameters constructor used here leaves pitch at its default.
        PlaybackParameters params = new PlaybackParameters(speed);
        player.setPlaybackParameters(params);
    }

    public float getPlaybackSpeed() {
        PlaybackParameters params = player.getPlaybackParameters();
        // A null parameter object reads as normal speed, 1.
        return params == null ? 1f : params.speed;
    }

    /**
     * 玩家缓存过的位置
     */
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    /**
     * 播放位置
     */
    public long getPlaybackPosition() {
        return player.getCurrentPosition();
    }

}
