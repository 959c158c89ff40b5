/*
 * Constructing this class reports one Circle It click event carrying only the given type, with no
 * version key.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * In general Click Circle it
 */
public class CircleItClickLog extends SessionInfo {
    public CircleItClickLog(String _type){
        super("BC_Click_Circle_It");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("type", _type);
        setExtras(extras);
        fillAndReport();
    }
}
