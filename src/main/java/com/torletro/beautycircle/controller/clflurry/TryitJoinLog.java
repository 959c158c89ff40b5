/*
 * Constructing this class reports one try-it join event with the operation, the times count as
 * decimal text, and version "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of try it
 */
public class TryitJoinLog extends SessionInfo {
    public TryitJoinLog(String operation, long times) {
        super("BC_Tryit_Join");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("times", Long.toString(times));
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
