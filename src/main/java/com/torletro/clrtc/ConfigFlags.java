package com.torletro.clrtc;

/**
 * All fields are private and have only getters, so these values are fixed for the whole process.
 */
public final class ConfigFlags {
    private static boolean featureEnabled = true;
    private static int minLevel = -65;
    private static int maxLevel = -70;
    private static boolean useDefault = true;
    private static int offset = -10;

    /**
     * Both start false, and nothing in this class ever changes them.
     */
    private static boolean forceLowSampleRate = false;
    private static boolean forceSoftwareAec = false;

    public static boolean getFeatureEnabled() { return featureEnabled; }

    public static int getMinLevel() { return minLevel; }

    public static int getMaxLevel() { return maxLevel; }

    public static boolean getUseDefault() { return useDefault; }

    public static int getOffset() { return offset; }

    public static boolean getForceLowSampleRate() { return forceLowSampleRate; }

    public static boolean getForceSoftwareAec() { return forceSoftwareAec; }
}
