/*
 * Constructing this class reports one Discover featured button event with the operation, the
 * Discover tab and version "5", both values put as given.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of Discover featured
 */
public class DiscoverFeaturedClickLog extends SessionInfo {
    public DiscoverFeaturedClickLog(String operation, String discover_tab) {
        super("BC_Clicks_Discover_featured_btn");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("discover_tab", discover_tab);
        extras.put("ver", "5");
        setExtras(extras);
        fillAndReport();
    }
}
