/*
 * Reports video wall events. Three short constructors fill the missing values with -1 defaults or
 * an empty status. The full constructor drops each value equal to its default before reporting.
 */
package com.torletro.beautycircle.controller.clflurry;

import android.text.TextUtils;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of Video Wall.
 */
public class VideoWallLog extends SessionInfo {
    /**
     * A value of -1 means not given; the full constructor skips any value equal to it.
     */
    private static long defaultLiveId = -1;
    private static long defaultStaytime = -1;
    private static long defaultLastPost = -1;
    /**
     * Static and changed by setSources, so every later event carries the latest source.
     */
    private static String sources = "BC_Trending_Tab";
    public static void setSources(String _sources) {
        sources = _sources;
    }

    public VideoWallLog(String operation) {
        this(operation, "", defaultLiveId, defaultStaytime, defaultLastPost);
    }

    public VideoWallLog(String operation, String post_status, long live_id) {
        this(operation, post_status, live_id, defaultStaytime, defaultLastPost);
    }

    public VideoWallLog(String operation, long staytime, long lastpost) {
        this(operation, "", defaultLiveId, staytime, lastpost);
    }

    /**
     * Values equal to the defaults are left out of the report.
     */
    public VideoWallLog(String operation, String post_status, long live_id, long staytime, long lastpost) {
        super("BC_video_wall");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("sources", sources);
        if (live_id != defaultLiveId)
            extras.put("live_id", String.valueOf(live_id));
        // TextUtils.isEmpty drops a null or empty status, so VideoWallLog("click", 30, 7) sends
        // staytime "30" and last_post "7" but no live_id or post_status.
        if (!TextUtils.isEmpty(post_status))
            extras.put("post_status", post_status);
        if (staytime != defaultStaytime)
            extras.put("staytime", String.valueOf(staytime));
        if (lastpost != defaultLastPost)
            extras.put("last_post", String.valueOf(lastpost));
        extras.put("ver", "2");
        setExtras(extras);
        fillAndReport();
    }
}
