package com.torletro.beautycircle.controller.clflurry;

/**
 * Where the live show now being watched was opened from (a list, a post, a message); the live
 * events report it.
 */
public final class LiveSourceTracker {
    private static volatile String source;

    private LiveSourceTracker() {
    }

    public static void setSource(String from) {
        source = from;
    }

    public static String getSource() {
        return source;
    }
}
