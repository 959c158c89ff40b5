package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports one BC_Live_View event: an operation on the live show page, with where its products
 * come from (productSource, set by the page) and, on leaving, how long it was watched.
 */
public class LiveViewEvent extends SessionInfo {
    public static String productSource = "";

    public LiveViewEvent(String operation, Long liveId) {
        this(operation, liveId, 0L);
    }

    public LiveViewEvent(String operation, Long liveId, long duration) {
        super("BC_Live_View");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("live_id", String.valueOf(liveId));
        extras.put("source", LiveSourceTracker.getSource());
        extras.put("product_source", productSource);
        if (duration > 0) {
            extras.put("duration", String.valueOf(duration));
        }
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
