/*
 * Reports BC_Show_List with an operation, the class-wide sources string and an optional live ID.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class ShowListEvent extends SessionInfo {

    /**
     * Marker for no live ID. Any other value, including 0, is sent as live_id.
     */
    private static long noLiveId = -1;
    private static String sources = "BC_Trending_Tab";

    /**
     * Applies to every later event until it is set again. The value starts as BC_Trending_Tab.
     */
    public static void setSources(String sources) {
        ShowListEvent.sources = sources;
    }

    public ShowListEvent(String operation) {
        this(operation, noLiveId);
    }

    public ShowListEvent(String operation, long liveId) {
        super("BC_Show_List");

        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("sources", sources);
        if (liveId != noLiveId) {
            extras.put("live_id", String.valueOf(liveId));
        }
        extras.put("ver", "5");
        this.setExtras(extras);
        fillAndReport();
    }
}
