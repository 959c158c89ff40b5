/*
 * Reports BC_Post_Engagement with per-post counts of likes, comments, circle-its and shares. Each
 * event is tagged with the static sourceLandingPage, which callers assign before construction.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class PostEngagementEvent extends SessionInfo {
    /**
     * Read on every construction and never reset here, so its value carries over to every later
     * event.
     */
    public static String sourceLandingPage = null;
    public PostEngagementEvent(int postView, int like, int comment, int circleit, int share, Long postId, String pageType, String trendingGroup) {
        super("BC_Post_Engagement");

        Map<String, String> extras = new HashMap<>();
        // post_view is sent only for the postview page type; every other page type omits it.
        if ("postview".equals(pageType)) {
            extras.put("post_view", postView + "");
        }
        extras.put("like", like + "");
        extras.put("comment", comment + "");
        extras.put("circle_it", circleit + "");
        extras.put("share", share + "");
        if (postId != null) {
            extras.put("post_id", Long.toString(postId));
        }
        extras.put("page_type", pageType);
        extras.put("trending_group", trendingGroup);
        // If sourceLandingPage was never assigned, the key is stored with a null value, which
        // HashMap allows.
        extras.put("source_landing_page", sourceLandingPage);
        extras.put("ver", "3");

        this.setExtras(extras);
        fillAndReport();
    }
}
