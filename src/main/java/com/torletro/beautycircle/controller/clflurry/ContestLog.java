/*
 * Reports one contest event per construction with operation, event id and version "3".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics of contest
 */
public class ContestLog extends SessionInfo {
    public ContestLog(String operation, String event_id, long staytime) {
        super("BC_Contest");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("event_id", event_id);
        // A staytime of zero or less is left out, so callers with no duration can pass 0.
        if (staytime > 0)
            extras.put("staytime", Long.toString(staytime));
        extras.put("ver", "3");
        setExtras(extras);
        fillAndReport();
    }
}
