package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of star of the week
 */
public class StarOfTheWeekLog extends SessionInfo {
    /**
     * Each construction reports one BC_Star_of_the_Week event at once. Operation is passed through
     * unchecked.
     */
    public StarOfTheWeekLog(String operation) {
        super("BC_Star_of_the_Week");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
