/*
 * Plays one of three raw sound resources through a SoundPool at the current system-stream volume.
 * A sound is loaded the first time it is asked for, and the load-complete listener plays it once
 * loading succeeds; later requests play the loaded sample directly. play and release are
 * synchronized, and once released no more sounds start.
 */
package com.pf.makeupcam.camera;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.pf.common.PfCommon;
import com.pf.media.resource.R;

public class ShutterSoundPlayer
{
    /**
     * Positions in this array are the ids play accepts: 0, 1 and 2.
     */
    private final static int[] SOUND_RES_IDS =
    {
        R.raw.camera_focus,
        R.raw.camera_countdown_pre,
        R.raw.camera_shot
    };

    private volatile boolean enabled = true;
    private final AudioManager audioManager;
    private final SoundPool soundPool;
    /**
     * Per id, the sample id returned by SoundPool.load, or -1 before the first request.
     */
    private final int[] streamIds;
    /**
     * Sample whose load should trigger playback, reset to -1 once played; only the latest load is
     * held, so if two sounds are first requested before either finishes loading, only the later
     * one plays when loaded.
     */
    private volatile int pendingLoadId;
    private boolean released;

    public ShutterSoundPlayer(Activity targetActivity)
    {
        targetActivity.setVolumeControlStream(AudioManager.STREAM_SYSTEM);

        audioManager = (AudioManager) targetActivity.getSystemService(Context.AUDIO_SERVICE);
        soundPool = new SoundPool(SOUND_RES_IDS.length, AudioManager.STREAM_SYSTEM, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                // A status of 0 means the sample loaded successfully.
                if (status == 0 && pendingLoadId == sampleId)
                {
                    float volume = getVolume();
                    soundPool.play(sampleId, volume, volume, 1, 0, 1f);
                    pendingLoadId = -1;
                }
            }
        });

        streamIds = new int[SOUND_RES_IDS.length];

        for (int i = 0; i < streamIds.length; i++)
            streamIds[i] = -1;

        pendingLoadId = -1;
    }

    public synchronized void play(int id)
    {
        if (released || !enabled)
            return;

        if (id < 0 || id >= SOUND_RES_IDS.length)
            throw new RuntimeException("Unknown sound requested: " + id);

        // A first request only starts loading; playback then happens in the load-complete
        // listener.
        if (streamIds[id] == -1)
        {
            pendingLoadId = soundPool.load(PfCommon.getContext(), SOUND_RES_IDS[id], 1);
            streamIds[id] = pendingLoadId;
        }
        else
        {
            float volume = getVolume();
            soundPool.play(streamIds[id], volume, volume, 1, 0, 1f);
        }
    }

    public synchronized void release()
    {
        if (released)
            return;

        released = true;
        soundPool.release();
    }

    private float getVolume()
    {
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

        // Fraction from 0 to 1 of the maximum, e.g. level 5 of 7 gives about 0.71, used for both
        // channels.
        return currentVolume / maxVolume;
    }
}
