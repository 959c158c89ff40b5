package com.torletro.clrtc.voe;

import android.media.audiofx.AcousticEchoCanceler;

/**
 * What the device offers the voice engine.
 */
public final class VoiceEngineUtils {

    private VoiceEngineUtils() {
    }

    public static boolean isHardwareAecSupported() {
        return AcousticEchoCanceler.isAvailable();
    }
}
