/*
 * Reports BC_PageView_Search with only the operation and version 1. Constructing the object is
 * what sends it.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class SearchPageViewEvent extends SessionInfo {
    public SearchPageViewEvent(String operation) {
        super("BC_PageView_Search");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("ver", "1");
        this.setExtras(extras);
        fillAndReport();
    }

}
