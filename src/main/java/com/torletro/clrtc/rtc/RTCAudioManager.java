/*
 * Manages the device audio during a call. start saves the current mode and speakerphone setting,
 * switches to communication mode, reads which headsets are present and listens for wired-plug and
 * Bluetooth-headset connection broadcasts. Each broadcast updates one of two flags and recomputes
 * the route, with Bluetooth ahead of wired and the loudspeaker as the fallback. stop unregisters,
 * ends Bluetooth SCO if that is the route, and restores the saved settings. The started flag makes
 * a repeated start or stop do nothing.
 */
package com.torletro.clrtc.rtc;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

/**
 * Routes the call's audio: to a Bluetooth headset while one is connected, else to a wired headset
 * while one is plugged in, else to the loudspeaker. The listener hears of every change of route.
 */
public class RTCAudioManager {

    public enum AudioDevice {
        NONE,
        SPEAKER_PHONE,
        WIRED_HEADSET,
        BLUETOOTH
    }

    public interface Listener {
        void setAudioDevice(AudioDevice device);
    }

    private final Context context;
    private final AudioManager audioManager;
    private Listener listener;
    /**
     * The route last applied; NONE before start and after stop, so the first updateRoute always
     * sees a change and tells the listener.
     */
    private AudioDevice device = AudioDevice.NONE;
    private boolean wiredHeadset;
    private boolean bluetoothHeadset;
    private boolean started;
    /**
     * Filled by start and put back by stop; it is only meaningful while started.
     */
    private int savedMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphone;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The plug broadcast's state extra is 1 when a headset is in; any other value, or
                // a missing extra, counts as unplugged.
                wiredHeadset = intent.getIntExtra("state", 0) == 1;
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                bluetoothHeadset = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED;
            }
            // The route is recomputed after every broadcast, even when the flag did not change;
            // updateRoute tells the listener only when the chosen device differs.
            updateRoute();
        }
    };

    private RTCAudioManager(Context context) {
        // The application context is kept, so registering in start and unregistering in stop go
        // through the same context whatever the caller passed.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static RTCAudioManager create(Context context) {
        return new RTCAudioManager(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Takes over the audio for a call: voice-call mode, and the route of the headsets present now
     * and later.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        // Saved before the mode switch below; otherwise stop would restore communication mode
        // instead of the caller's mode.
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        setVoiceCallMode();
        wiredHeadset = audioManager.isWiredHeadsetOn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // SCO already being on counts as a Bluetooth headset; otherwise the adapter is asked only
        // when one exists and the BLUETOOTH permission is held.
        bluetoothHeadset = audioManager.isBluetoothScoOn() || (adapter != null
                && context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                == BluetoothProfile.STATE_CONNECTED);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Headset plug is a sticky broadcast, so registering can deliver its last state at once
        // and run updateRoute again.
        context.registerReceiver(receiver, filter);
        updateRoute();
    }

    /**
     * Gives the audio back as it was before start.
     */
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        context.unregisterReceiver(receiver);
        // SCO is ended only when Bluetooth is the current route, since updateRoute starts it only
        // for that route.
        if (device == AudioDevice.BLUETOOTH) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
        device = AudioDevice.NONE;
    }

    public int getRingerMode() {
        return audioManager.getRingerMode();
    }

    public void setVoiceCallMode() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private void updateRoute() {
        AudioDevice next = bluetoothHeadset ? AudioDevice.BLUETOOTH
                : wiredHeadset ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        // Speakerphone is set on every call, not only on a change. Example: wired plugged in with
        // no Bluetooth gives WIRED_HEADSET and speaker off; unplugging then gives SPEAKER_PHONE
        // and speaker on.
        audioManager.setSpeakerphoneOn(next == AudioDevice.SPEAKER_PHONE);
        if (next != device) {
            if (next == AudioDevice.BLUETOOTH) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } else if (device == AudioDevice.BLUETOOTH) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            device = next;
            if (listener != null) {
                listener.setAudioDevice(next);
            }
        }
    }
}
