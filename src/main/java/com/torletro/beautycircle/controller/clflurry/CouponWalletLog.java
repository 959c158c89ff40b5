/*
 * Reports coupon wallet events through two static methods. Each creates a private instance, builds
 * its extras and calls fillAndReport once.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of the coupon wallet.
 */
public class CouponWalletLog extends SessionInfo {

    private CouponWalletLog() { super("BC_Couponwallet"); }

    public static void showCouponWallet(boolean nowCoins, String source) {
        CouponWalletLog log = new CouponWalletLog();

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", "show");
        // The boolean is sent as "yes" or "no" rather than as a number.
        extras.put("now_coupons", nowCoins ? "yes" : "no");
        extras.put("source", source);
        extras.put("ver", "1");
        log.setExtras(extras);
        log.fillAndReport();
    }

    public static void trackCouponAction(String operation, Long couponId, Long groupId, String shopNow, String source) {
        CouponWalletLog log = new CouponWalletLog();

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // Each id is sent only when non-null, while shop_now and source are put even when null, so
        // trackCouponAction("click", 5L, null, "yes", "wallet") sends coupon_id "5" and no
        // group_id.
        if (couponId != null)
            extras.put("coupon_id", String.valueOf(couponId));
        if (groupId != null)
            extras.put("group_id", String.valueOf(groupId));
        extras.put("shop_now", shopNow);
        extras.put("source", source);
        extras.put("ver", "1");
        log.setExtras(extras);
        log.fillAndReport();
    }
}
