/*
 * Reports BC_Search_Result either for a search action with its query text and source, or for the
 * stay time on the results.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class SearchResultEvent extends SessionInfo {


    public SearchResultEvent(String operation, String content, String source) {
        super("BC_Search_Result");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // Null content is dropped, as is content of 50 characters or more. A 49-character query is
        // still sent.
        if (content != null && content.length() < 50) {
            extras.put("content", content);
        }
        extras.put("source", source);
        extras.put("ver", "3");
        this.setExtras(extras);
        fillAndReport();
    }

    /**
     * staytime arrives already formatted as a string and is passed through unchanged.
     */
    public SearchResultEvent(String source, String staytime) {
        super("BC_Search_Result");
        Map<String, String> extras = new HashMap<>();
        extras.put("source", source);
        extras.put("staytime", staytime);
        extras.put("ver", "3");
        this.setExtras(extras);
        fillAndReport();
    }
}
