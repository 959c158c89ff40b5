/*
 * Constructing this class reports one Woobox event with source, operation, account, share target,
 * the event id as decimal text, and version "3"; the string values are put as given.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of Woobox events.
 */
public class WooboxLog extends SessionInfo {
    public WooboxLog(String source, String operation, String account, String shareto, long event_id) {
        super("BC_Woobox");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("source", source);
        extras.put("operation", operation);
        extras.put("account", account);
        extras.put("shareto", shareto);
        extras.put("event_id", Long.toString(event_id));
        extras.put("ver", "3");
        setExtras(extras);
        fillAndReport();
    }
}
