package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports one BC_Brand_Follow event: an operation on the list of accounts to follow, with the number the
 * list had loaded (or the id of the list's source).
 */
public class BrandFollowEvent extends SessionInfo {
    public BrandFollowEvent(String operation, long count) {
        super("BC_Brand_Follow");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("count", String.valueOf(count));
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
