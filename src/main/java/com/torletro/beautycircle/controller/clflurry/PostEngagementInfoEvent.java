/*
 * Reports BC_Post_Engagement_Info with the operation, post ID and post type exactly as passed, at
 * version 1. Null arguments become keys with null values.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class PostEngagementInfoEvent extends SessionInfo {

    public PostEngagementInfoEvent(String operation, String postId, String postType) {
        super("BC_Post_Engagement_Info");

        Map<String, String> extras = new HashMap<String, String>();
        extras.put("operation", operation);
        extras.put("postID", postId);
        extras.put("post_type", postType);
        extras.put("ver", "1");

        this.setExtras(extras);
        fillAndReport();
    }
}
