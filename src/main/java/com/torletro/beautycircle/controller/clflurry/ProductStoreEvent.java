/*
 * Reports BC_Product_Store with the given operation and source at version 1. Constructing the
 * object is what sends it.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class ProductStoreEvent extends SessionInfo {
    public ProductStoreEvent(String operation, String source) {
        super("BC_Product_Store");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("source", source);
        extras.put("ver", "1");
        this.setExtras(extras);
        fillAndReport();
    }

}
