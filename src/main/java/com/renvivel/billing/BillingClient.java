package com.renvivel.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's billing service, which is not rebuilt here: it answers on the main
 * thread that nothing is paid for, and a purchase cannot be made (BILLING_UNAVAILABLE).
 */
public class BillingClient {
    private final Handler main = new Handler(Looper.getMainLooper());

    public synchronized void release() {
    }

    public void launchPurchaseFlow(final Activity activity, final String skuId, final boolean inAppProduct, final BillingCallbacks.PurchaseCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(BillingCallbacks.ResultCode.BILLING_UNAVAILABLE);
            }
        });
    }

    public void queryInventory(final ArrayList<String> skuIds, final BillingCallbacks.QueryCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Map<String, BillingCallbacks.ProductInfo> products = new HashMap<>();
                Map<String, BillingCallbacks.PurchaseInfo> purchases = new HashMap<>();
                callback.onReceived(products, purchases);
            }
        });
    }

    /** No purchase screen is shown, so no result belongs to billing. */
    public boolean handleActivityResult(int requestCode, int responseCode, Intent data) {
        return false;
    }
}
