package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of the invite friends page: an operation (a tab's click, an invite
 * sent, the link copied) and the tab it was made on ("contact", "twitter", "more").
 */
public class FlurryEvent extends SessionInfo {
    public FlurryEvent(String operation, String platform) {
        super("BC_Invite_Friends");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("platform", platform);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
