package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports one BC_Event_Posts event: an operation on the page of an event's posts.
 */
public class EventPostsPageEvent extends SessionInfo {
    public EventPostsPageEvent(String operation, String eventId, String type) {
        super("BC_Event_Posts");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("event_id", eventId);
        extras.put("type", type);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
