package com.renvivel.billing;

/**
 * Both callback types declare no methods, so nothing can be called on them.
 */
public class BillingCallbacks {
    public interface PurchaseCallback {
    }
    public interface QueryCallback {
    }
}
