/*
 * Constructing this class reports one auto-follow event at once: the operation and version "1" go
 * into the extras, which are set before fillAndReport runs.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics about auto follow
 */
public class AutoFollowLog extends SessionInfo {
    public AutoFollowLog(String operation) {
        super("BC_auto_follow");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
