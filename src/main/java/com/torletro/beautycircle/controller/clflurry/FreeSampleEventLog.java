/*
 * Reports one free-sample event per construction with source, operation, event id and version "4".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Free samples in coin page
 */
public class FreeSampleEventLog extends SessionInfo {
    public FreeSampleEventLog(String source, Long EventId, String operation, long staytime) {
        super("BC_Event_Freesample");

        Map<String, String> extras = new HashMap<>();
        extras.put("source", source);
        extras.put("operation", operation);
        // EventId must be non-null for toString, and a staytime of zero or less leaves the
        // staytime key out.
        extras.put("event_id", EventId.toString());
        if (staytime > 0)
            extras.put("staytime", Long.toString(staytime));
        extras.put("ver", "4");
        setExtras(extras);
        fillAndReport();
    }
}
