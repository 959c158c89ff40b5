package com.torletro.clrtc.voe;

import android.media.audiofx.AudioEffect;

/**
 * Whether the voice engine leaves echo cancelling to the device: only a hardware canceler that is
 * not the platform's software one, on a device that is not blacklisted.
 */
public final class AecInfo {
    private static final String AOSP_IMPLEMENTOR = "The Android Open Source Project";

    private AecInfo() {
    }

    public static boolean isBuiltInAecUsed() {
        return isHardwareAecAvailable() && !isAospAec() && !AudioDeviceConfig.isBlacklisted();
    }

    public static boolean isHardwareAecAvailable() {
        return VoiceEngineUtils.isHardwareAecSupported();
    }

    /**
     * True when the device's echo canceler is the platform's own software one.
     */
    public static boolean isAospAec() {
        AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
        if (effects != null) {
            for (AudioEffect.Descriptor effect : effects) {
                if (AudioEffect.EFFECT_TYPE_AEC.equals(effect.type)) {
                    return AOSP_IMPLEMENTOR.equals(effect.implementor);
                }
            }
        }
        return false;
    }
}
