/*
 * Reports BC_Product_Submit_Reviews with only the operation and version 1. Constructing the object
 * is what sends it.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class ProductSubmitReviewsEvent extends SessionInfo {

    public ProductSubmitReviewsEvent(String operation) {
        super("BC_Product_Submit_Reviews");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("ver", "1");
        this.setExtras(extras);
        fillAndReport();
    }

}
