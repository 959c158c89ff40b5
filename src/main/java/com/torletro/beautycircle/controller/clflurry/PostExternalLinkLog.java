/*
 * Constructing this class reports one click on a post's external link with the post id, the URL,
 * the link type and version "3", each put as given.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track clicks on external links in posts.
 */
public class PostExternalLinkLog extends SessionInfo {
    public PostExternalLinkLog(String postId, String url, String type) {
        super("BC_Click_PostExternalLink");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("post_id", postId);
        extras.put("url", url);
        extras.put("type", type);
        extras.put("ver", "3");
        setExtras(extras);
        fillAndReport();
    }
}
