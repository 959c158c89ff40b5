/*
 * Constructing a HashtagEvent reports a BC_Hashtag analytics event at once, with the given
 * operation and hashtag and version 1 as extras.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class HashtagEvent extends SessionInfo {
    public HashtagEvent(String operation, String hashtag) {
        super("BC_Hashtag");
        Map<String, String> info = new HashMap<>();
        info.put("operation", operation);
        info.put("hashtag", hashtag);
        info.put("ver", "1");
        setExtras(info);
        fillAndReport();
    }
}
