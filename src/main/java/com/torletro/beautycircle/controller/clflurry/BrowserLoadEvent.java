package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a browser page reaching a load status ("loading", "loaded") and the time since the page
 * was asked for. Reported as it is made.
 */
public class BrowserLoadEvent extends SessionInfo {

    /**
     * The time of a status, from the wall clock in milliseconds (the clock the start time is taken
     * with).
     */
    public static long fromMillis(long millis) {
        return millis;
    }

    public BrowserLoadEvent(long statusTime, long startTimeMillis, String status) {
        super("Browser_Load");
        Map<String, String> extras = new HashMap<>();
        extras.put("status", status);
        extras.put("time", String.valueOf(statusTime - startTimeMillis));
        setExtras(extras);
        fillAndReport();
    }
}
