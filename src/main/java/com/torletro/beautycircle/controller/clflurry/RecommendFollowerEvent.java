/*
 * Reports BC_Recommend_Follower in two shapes: a plain operation and source, or the same plus the
 * index and type of the recommended item. Both use version 2.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class RecommendFollowerEvent extends SessionInfo {

    public RecommendFollowerEvent(String operation, String source) {
        super("BC_Recommend_Follower");

        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("source", source);
        extras.put("ver", "2");
        this.setExtras(extras);
        fillAndReport();
    }

    /**
     * The parameter spelled recoomended_type is sent under the key recommended_type. index is
     * already a string and is passed through unchanged.
     */
    public RecommendFollowerEvent(String operation, String source, String index, String recoomended_type) {
        super("BC_Recommend_Follower");

        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("source", source);
        extras.put("index", index);
        extras.put("recommended_type", recoomended_type);
        extras.put("ver", "2");
        this.setExtras(extras);
        fillAndReport();
    }
}
