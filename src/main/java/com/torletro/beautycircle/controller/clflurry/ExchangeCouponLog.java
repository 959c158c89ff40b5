/*
 * Two constructors each report one coupon exchange event. One takes string ids and drops empty
 * ones. The other takes numeric ids and also sends exchange_final and get_coins.
 */
package com.torletro.beautycircle.controller.clflurry;

import android.text.TextUtils;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of coupon exchange.
 */
public class ExchangeCouponLog extends SessionInfo {

    public ExchangeCouponLog(String operation, String couponId, String group_id, String source) {
        super("BC_Exchange_Coupon");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // TextUtils.isEmpty treats null and empty alike, so either one drops coupon_id or
        // group_id.
        if (!TextUtils.isEmpty(couponId))
            extras.put("coupon_id", couponId);
        if (!TextUtils.isEmpty(group_id))
            extras.put("group_id", group_id);
        extras.put("source", source);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }

    public ExchangeCouponLog(String operation, Long couponId, Long groupId, String exchangeFinal, String getCoins, String source) {
        super("BC_Exchange_Coupon");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // Here ids are boxed Longs and only null drops them, so a couponId of 0 is still sent as
        // "0".
        if (couponId != null)
            extras.put("coupon_id", String.valueOf(couponId));
        if (groupId != null)
            extras.put("group_id", String.valueOf(groupId));
        // These two keys are put even when their values are null.
        extras.put("exchange_final", exchangeFinal);
        extras.put("get_coins", getCoins);
        extras.put("source", source);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
