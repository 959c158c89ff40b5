package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store billing helper (the store's billing service is not rebuilt). It has
 * reached no store, so it knows the details of no product and nothing is bought through it.
 */
public class b_2 {
    private final Map<String, SkuDetails> details = new HashMap<>();

    /** The store's details of the product, or null when the store has told none. */
    public SkuDetails a(String productId) {
        return details.get(productId);
    }
}
