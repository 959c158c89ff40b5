package com.renvivel.billing;

/** A purchase that the store reports as paid for, as the inventory query gives it. */
public class InAppPuchaseMarket extends BillingCallbacks.PurchaseInfo {
    public InAppPuchaseMarket(String productId) {
        super(productId);
    }
}
