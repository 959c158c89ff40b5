/*
 * Builds and at once reports one BC_Product_List event from its constructor, with the live show's
 * id, the product's id and version 1.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Locale;

/**
 * Reports one BC_Product_List event: an operation on a live show's product list.
 */
public class BC_Product_ListEvent extends SessionInfo {
    public enum Operation {
        SHOW,
        CANCEL,
        SHARE,
        CART,
        ADD_TO_CART,
        PURCHASE,
        PRODUCT_POST
    }

    public BC_Product_ListEvent(Operation operation, String liveId, String productId) {
        super("BC_Product_List");
        Map<String, String> extras = new HashMap<>();
        // Locale.US keeps the lowercasing the same on any device, so ADD_TO_CART is always sent as
        // add_to_cart.
        extras.put("operation", operation.name().toLowerCase(Locale.US));
        extras.put("live_id", liveId);
        extras.put("product_id", productId);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
