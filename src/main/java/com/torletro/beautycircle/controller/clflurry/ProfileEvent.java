/*
 * Reports BC_Profile for a profile, with its page type and user fields. Each event is tagged with
 * the static source that callers assign before construction.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class ProfileEvent extends SessionInfo {
    /**
     * Read by the constructor. When it is null, it is replaced with others, and that value stays
     * until something assigns it again.
     */
    public static String source = null;
    public ProfileEvent(String operation, String pagetype, String userid, String userType,
        String sourceOfEntrance, String campaignOfEntrance) {
        super("BC_Profile");

        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("pagetype", pagetype);
        extras.put("userid", userid);
        extras.put("user_type", userType);
        // Writing others back into the static field means later events keep it too, not only this
        // one.
        if(source == null){
            source = "others";
        }
        extras.put("source", source);
        extras.put("source_of_entrance", sourceOfEntrance);
        extras.put("campaign_of_entrance", campaignOfEntrance);

        extras.put("ver", "4");

        this.setExtras(extras);
        fillAndReport();
    }
}
