/*
 * Reports one smart tag event per construction, with operation, post type and version "1" always
 * put.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of smart tag
 */
public class SmartTagLog extends SessionInfo {
    public SmartTagLog(String operation, String smartTagName, String postType) {
        super("BC_Smart_Tag");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // The tag name is sent only when non-null and shorter than 50 characters. A 50-character
        // name therefore leaves out smart_tag while the rest is still reported.
        if (smartTagName != null && smartTagName.length() < 50)
            extras.put("smart_tag", smartTagName);
        extras.put("post_type", postType);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
