/*
 * Constructing this class reports one web widget event with the operation, the post id under
 * postID, the ad URL and version "1", each put as given.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of web widgets.
 */
public class WebWidgetLog extends SessionInfo {
    public WebWidgetLog(String operation, String postId, String adUrl) {
        super("BC_webWidget");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("postID", postId);
        extras.put("ad_url", adUrl);
        extras.put("ver", "1");
        setExtras(extras);

        fillAndReport();
    }
}
