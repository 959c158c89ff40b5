package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports one BC_Post_Media event: a post's picture or video was shown or played, with the page
 * the post was opened from (source, set by that page).
 */
public class PostMediaLog extends SessionInfo {
    public static String source;

    public PostMediaLog(String sourceType, String operation, String mediaType, Long postId, Long duration) {
        super("BC_Post_Media");
        Map<String, String> extras = new HashMap<>();
        extras.put("source_type", sourceType);
        extras.put("source", source);
        extras.put("operation", operation);
        extras.put("media_type", mediaType);
        extras.put("post_id", String.valueOf(postId));
        if (duration != null && duration > 0) {
            extras.put("duration", String.valueOf(duration));
        }
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
