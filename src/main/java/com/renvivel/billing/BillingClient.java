package com.renvivel.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the store's billing service, which is not rebuilt here: it answers on the main
 * thread that nothing is paid for, and a purchase cannot be made (BILLING_UNAVAILABLE). Only a
 * test's own call to setPaidForTest makes a product count as paid.
 */
public class BillingClient {
    private static final Set<String> paidForTest = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** For tests only: the products that then count as paid (none: nothing is paid). */
    public static synchronized void setPaidForTest(String... productIds) {
        paidForTest.clear();
        for (String id : productIds) {
            paidForTest.add(id);
        }
    }

    private static synchronized boolean isPaid(String productId) {
        return paidForTest.contains(productId);
    }

    public synchronized void release() {
    }

    public void launchPurchaseFlow(final Activity activity, final String skuId, final boolean inAppProduct, final BillingCallbacks.PurchaseCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isPaid(skuId)) {
                    callback.onPurchased(new BillingCallbacks.PurchaseInfo(skuId));
                } else {
                    callback.onError(BillingCallbacks.ResultCode.BILLING_UNAVAILABLE);
                }
            }
        });
    }

    public void queryInventory(final ArrayList<String> skuIds, final BillingCallbacks.QueryCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Map<String, BillingCallbacks.ProductInfo> products = new HashMap<>();
                Map<String, BillingCallbacks.PurchaseInfo> purchases = new HashMap<>();
                if (skuIds != null) {
                    for (String id : skuIds) {
                        if (isPaid(id)) {
                            purchases.put(id, new BillingCallbacks.PurchaseInfo(id));
                        }
                    }
                }
                callback.onReceived(products, purchases);
            }
        });
    }

    /** No purchase screen is shown, so no result belongs to billing. */
    public boolean handleActivityResult(int requestCode, int responseCode, Intent data) {
        return false;
    }
}
