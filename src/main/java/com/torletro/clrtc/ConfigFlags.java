/*
 * Holds process-wide tuning defaults as private static fields, each read through its own static
 * getter. No setter appears here, so callers see the values from the field initializers.
 */
package com.torletro.clrtc;

public final class ConfigFlags {
    private static boolean pinkNoiseEnabled = true;
    private static int pinkNoiseMinLevel = -65;
    private static int pinkNoiseMaxLevel = -70;
    private static boolean poorConnectionHintEnabled = true;
    private static int poorConnectionHintThreshold = -10;

    /**
     * Both forcing flags start false, so their behaviour stays off unless these fields are
     * changed.
     */
    private static boolean forceLowSampleRate = false;
    private static boolean forceSoftwareAec = false;

    public static boolean getPinkNoiseEnabled() { return pinkNoiseEnabled; }

    public static int getPinkNoiseMinLevel() { return pinkNoiseMinLevel; }

    public static int getPinkNoiseMaxLevel() { return pinkNoiseMaxLevel; }

    public static boolean getPoorConnectionHintEnabled() { return poorConnectionHintEnabled; }

    public static int getPoorConnectionHintThreshold() { return poorConnectionHintThreshold; }

    public static boolean getForceLowSampleRate() { return forceLowSampleRate; }

    public static boolean getForceSoftwareAec() { return forceSoftwareAec; }
}
