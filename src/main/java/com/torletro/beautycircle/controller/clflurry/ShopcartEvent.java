/*
 * Reports BC_Shopcart with the operation and page type as passed, at version 1.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class ShopcartEvent extends SessionInfo {

    public ShopcartEvent(String operation, String pageType) {
        super("BC_Shopcart");

        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("page_type", pageType);
        extras.put("ver", "1");
        this.setExtras(extras);
        fillAndReport();
    }

}
