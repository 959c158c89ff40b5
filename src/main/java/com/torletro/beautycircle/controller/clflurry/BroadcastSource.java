package com.torletro.beautycircle.controller.clflurry;

/**
 * Where the current visit came from ("in_app", "push_notification", ...); the broadcast and root
 * menu logs report it.
 */
public final class BroadcastSource {
    public static String source;

    private BroadcastSource() {
    }
}
