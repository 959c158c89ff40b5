package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reported when the user leaves a home page: how long it was shown, how far they scrolled, and the
 * posts they saw and tapped there.
 */
public class DiscoverPageLeaveEvent extends SessionInfo {
    public DiscoverPageLeaveEvent(String pageName, long duration, long viewedPosts, long impressions, long clicks, boolean tabClicked, long maxScroll) {
        super("BC_Leave_DiscoverPage");
        Map<String, String> extras = new HashMap<>();
        extras.put("page", pageName);
        extras.put("duration", String.valueOf(duration));
        extras.put("viewed_posts", String.valueOf(viewedPosts));
        extras.put("impressions", String.valueOf(impressions));
        extras.put("clicks", String.valueOf(clicks));
        extras.put("tab_clicked", String.valueOf(tabClicked));
        extras.put("max_scroll", String.valueOf(maxScroll));
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
