package com.renvivel.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Every operation does nothing and no callback is ever invoked. handleActivityResult always
 * returns false.
 */
public class BillingClient {
    public synchronized void release() {
    }

    public void launchPurchaseFlow(final Activity activity, final String skuId, final boolean inAppProduct, final BillingCallbacks.PurchaseCallback callback) {
    }

    public void queryInventory(final ArrayList<String> skuIds, final BillingCallbacks.QueryCallback callback) {
    }

    public boolean handleActivityResult(int requestCode, int responseCode, Intent data) {
        return false;
    }
}
