package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports one BC_CreatePost_From_Usage event: a step of writing a post, with the page that the
 * writing was started from (source, set by that page).
 */
public class BC_CreatePost_From_UsageEvent extends SessionInfo {
    public static String source;

    public BC_CreatePost_From_UsageEvent(String operation) {
        super("BC_CreatePost_From_Usage");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("source", source);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
