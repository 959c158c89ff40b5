/*
 * Reports BC_PageView_Post with the time spent on a post. It sends nothing when the start time is
 * zero or the post ID is null or -1.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class PostPageViewEvent extends SessionInfo {

    public PostPageViewEvent(String postID, String sourceType, Long currentTime, Long stayTime) {
        super("BC_PageView_Post");
        // currentTime must be non-null because it is unboxed for the comparison.
        if (currentTime == 0 || postID == null || (postID.equals("-1"))) {
            return;
        }

        Map<String, String> extras = new HashMap<>();
        extras.put("post_id", postID);
        extras.put("source_type", sourceType);
        // With currentTime 1000 and stayTime 4000, duration is 3000. A zero or negative result
        // omits the key.
        final long duration = (stayTime - currentTime);
        if (duration > 0) {
            extras.put("duration", String.valueOf(duration));
        }
        extras.put("ver", "1");

        this.setExtras(extras);
        fillAndReport();
    }

}
