/*
 * Watches changes under the system settings URI and turns each into a volume percentage for the
 * current audio device, using the voice-call stream or Bluetooth SCO. The listener is notified
 * only when the percentage differs from the last one reported. Registration happens in the
 * constructor, so unregister must be called to stop callbacks. Nothing is reported while the
 * device is NONE.
 */
package com.torletro.clrtc;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.torletro.clrtc.rtc.RTCAudioManager;

class VolumeObserver extends ContentObserver {
    private static final String TAG = "d";
    // AudioManager.STREAM_BLUETOOTH_SCO, which is hidden from the public SDK
    private static final int STREAM_BLUETOOTH_SCO = 6;
    private final Context context;
    private final AudioManager audioManager;
    private final VolumeListener listener;
    /**
     * Starts as NONE, which suppresses all reports until setAudioDevice picks a real device.
     */
    private RTCAudioManager.AudioDevice audioDevice = RTCAudioManager.AudioDevice.NONE;
    /**
     * Last percentage sent; starting at 0 means a first reading of 0% is not reported.
     */
    private int lastVolume = 0;

    interface VolumeListener {
        void onVolumeChanged(int value);
    }

    VolumeObserver(Context c, Handler h, VolumeListener l) {
        super(h);
        context = c;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        listener = l;
        // Passing true also observes descendant URIs, so a change to any system setting reaches
        // onChange.
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, this);
    }

    void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    void setAudioDevice(RTCAudioManager.AudioDevice v) {
        if (audioDevice != v) {
            audioDevice = v;
            onChange(true); // trigger an event for the new device
        }
    }

    private int computeVolumePercent() {
        int maxVolume, currentVolume;
        if (RTCAudioManager.AudioDevice.BLUETOOTH == audioDevice) {
            maxVolume = audioManager.getStreamMaxVolume(STREAM_BLUETOOTH_SCO);
            currentVolume = audioManager.getStreamVolume(STREAM_BLUETOOTH_SCO);
        } else {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
        maxVolume = Math.max(maxVolume, 1); // avoid division by zero
        currentVolume = Math.min(currentVolume, maxVolume); // avoid out-of-range
        // Example: current 5 of max 7 gives round(71.43) = 71.
        return Math.round(currentVolume * 100f / maxVolume);
    }

    @Override
    public void onChange(boolean selfChange) {
        if (audioDevice != RTCAudioManager.AudioDevice.NONE) {
            int currentVolume = computeVolumePercent();
            if (currentVolume != lastVolume) {
                lastVolume = currentVolume;
                listener.onVolumeChanged(lastVolume);
            }
        }
    }
}
