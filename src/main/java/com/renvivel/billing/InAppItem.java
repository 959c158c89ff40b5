package com.renvivel.billing;

/** A product of the store with its price, as the details query gives it. */
public class InAppItem extends BillingCallbacks.ProductInfo {
    public InAppItem(String productId, String price, String amount, String expiredDate) {
        super(productId, price, amount, expiredDate);
    }
}
