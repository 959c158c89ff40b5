/*
 * Constructing this class reports one comment event with the given operation, page type and
 * source, each put as given, plus version "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Comment feature
 */
public class CommentLog extends SessionInfo {
    public CommentLog(String operation, String page_type, String source){
        super("BC_Comment");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("page_type", page_type);
        extras.put("source", source);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
