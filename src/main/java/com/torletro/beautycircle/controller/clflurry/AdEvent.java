package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports one BC_Ad event: an operation on an ad in a feed, with the feed's key.
 */
public class AdEvent extends SessionInfo {
    public AdEvent(String operation, String feedKey) {
        super("BC_Ad");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("feed", feedKey);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
