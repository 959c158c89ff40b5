package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Reports one BC_Live_Audience event: what the audience did in a live show (joined from a source,
 * shared, opened the products or a product's post), with how long they had stayed when they left.
 */
public class LiveAudienceEvent extends SessionInfo {
    private static long enterTime;
    private static long leaveTime;
    private static Long enterLiveId;

    public LiveAudienceEvent(String operation, Long liveId) {
        this(operation, liveId, null);
    }

    public LiveAudienceEvent(String operation, Long liveId, String postId) {
        super("BC_Live_Audience");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("live_id", String.valueOf(liveId));
        extras.put("source", LiveSourceTracker.getSource());
        if (postId != null) {
            extras.put("post_id", String.valueOf(postId));
        }
        if (leaveTime > enterTime && enterTime > 0) {
            extras.put("duration", String.valueOf(leaveTime - enterTime));
        }
        if (leaveTime > enterTime || enterTime == 0 || !Objects.equals(liveId, enterLiveId)) {
            enterTime = System.currentTimeMillis();
            enterLiveId = liveId;
        }
        leaveTime = 0;
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }

    /** The time the audience left the show; the next event reports the stay up to it. */
    public static void markLeaveTime(long time) {
        leaveTime = time;
    }
}
