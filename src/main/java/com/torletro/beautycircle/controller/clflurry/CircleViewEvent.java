package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reported when the user leaves a post of a circle: the circle, how long it was viewed, on which
 * page (type and name), and the circle and post ids where known (0: none).
 */
public class CircleViewEvent extends SessionInfo {
    public CircleViewEvent(String circleName, long duration, String pageType, String pageName, long circleId, long postId) {
        super("BC_View_Circle");
        Map<String, String> extras = new HashMap<>();
        extras.put("circle_name", circleName);
        extras.put("duration", String.valueOf(duration));
        extras.put("page_type", pageType);
        extras.put("page_name", pageName);
        if (circleId != 0) {
            extras.put("circle_id", String.valueOf(circleId));
        }
        if (postId != 0) {
            extras.put("post_id", String.valueOf(postId));
        }
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
