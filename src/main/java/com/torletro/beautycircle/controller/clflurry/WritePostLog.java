/*
 * Reports write-post page events through two static methods. Each makes a private instance named
 * for the event, sets its extras and calls fillAndReport once.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of the write post page.
 */
public class WritePostLog extends SessionInfo {
    private WritePostLog() {
        super("BC_Write_Post");
    }

    public static void showWritePostPage() {
        WritePostLog log = new WritePostLog();

        // Build extras
        Map<String, String> extras = new HashMap<>();
        // The show event fixes the operation, while trackWritePostAction takes it from the caller.
        extras.put("operation", "show");
        extras.put("ver", "1");
        log.setExtras(extras);
        log.fillAndReport();
    }

    public static void trackWritePostAction(String operation) {
        WritePostLog log = new WritePostLog();

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("ver", "1");
        log.setExtras(extras);
        log.fillAndReport();
    }
}
