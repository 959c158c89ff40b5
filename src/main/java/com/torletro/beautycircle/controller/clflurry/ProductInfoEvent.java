/*
 * Reports BC_Product_Info with an operation and optional product context, at version 4.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class ProductInfoEvent extends SessionInfo {

    /**
     * Forwards nulls, so former_page, source_type, source_id, sku_id and avg_ranking are still
     * sent as keys with null values.
     */
    public ProductInfoEvent(String operation) {
        this(operation, null, null, null, null, null);
    }

    public ProductInfoEvent(String operation, String formerPage, String sourceType, String sourceId, String skuId, String avgRanking) {
        super("BC_Product_Info");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("former_page", formerPage);
        extras.put("source_type", sourceType);
        extras.put("source_id", sourceId);
        extras.put("sku_id", skuId);
        extras.put("avg_ranking", avgRanking);
        extras.put("ver", "4");

        this.setExtras(extras);
        fillAndReport();
    }
}
