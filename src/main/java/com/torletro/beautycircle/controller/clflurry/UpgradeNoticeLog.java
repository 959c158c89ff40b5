/*
 * Reports one upgrade notice event per construction, with operation and forced put as given.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of upgrade notice
 */
public class UpgradeNoticeLog extends SessionInfo {
    public UpgradeNoticeLog(String operation, String forced, Long times){
        super("BC_Upgrade_Notice");
        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("forced", forced);
        // Long.toString takes a primitive, so times is unboxed and must be non-null.
        extras.put("times", Long.toString(times));
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
