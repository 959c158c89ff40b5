package com.torletro.clrtc.voe;

/**
 * Switches of the voice engine's audio device layer.
 */
public final class AudioMgr {

    private static volatile boolean blacklistDeviceForOpenSLESUsage;

    private AudioMgr() {
    }

    /**
     * When set, the engine plays and records through the Java audio classes instead of OpenSL ES.
     */
    public static void setBlacklistDeviceForOpenSLESUsage(boolean blacklist) {
        blacklistDeviceForOpenSLESUsage = blacklist;
    }
}
