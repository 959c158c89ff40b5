/*
 * Constructing this class reports one event for a finished Circle It loading page, carrying only
 * the given type and no version key.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Complete Circle it loading page
 */
public class CompletedCircleItLog extends SessionInfo {
    public CompletedCircleItLog(String _type){
        super("BC_Completed_Circle_It");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("type", _type);
        setExtras(extras);
        fillAndReport();
    }
}
