package com.torletro.clrtc.voe;

/**
 * The audio settings that the voice engine starts with.
 */
public final class AudioDeviceConfig {

    private static volatile int sampleRate = 48000;
    private static volatile boolean blacklisted;

    private AudioDeviceConfig() {
    }

    public static void setSampleRate(int hz) {
        sampleRate = hz;
    }

    public static int getSampleRate() {
        return sampleRate;
    }

    /**
     * Set when the device's own echo cancelling is not to be used.
     */
    public static void setBlacklisted(boolean value) {
        blacklisted = value;
    }

    public static boolean isBlacklisted() {
        return blacklisted;
    }
}
