package com.android.vending.billing.util;

/**
 * Stand-in for the store billing helper's product details (the store's billing service is not
 * rebuilt): the price and title text the store gives a product.
 */
public class SkuDetails {
    private final String price;
    private final String title;

    public SkuDetails(String price, String title) {
        this.price = price;
        this.title = title;
    }

    /** The price, formatted by the store. */
    public String a() {
        return price;
    }

    public String b() {
        return title;
    }
}
