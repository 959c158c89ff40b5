/*
 * Reports one coin features and coupons event per construction, with operation, page and version
 * "1" always put.
 */
package com.torletro.beautycircle.controller.clflurry;

import android.text.TextUtils;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Benchmark of coin features
 */
public class CoinFeaturesLog extends SessionInfo {
    public CoinFeaturesLog(String operation, Long groupId, String action_type, String page) {
        super("BC_Coins_features_and_coupons");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // group_id is sent only for a non-null id, and action_type only when TextUtils finds it
        // neither null nor empty.
        if (groupId != null)
            extras.put("group_id", String.valueOf(groupId));
        if (!TextUtils.isEmpty(action_type))
            extras.put("action_type", action_type);
        extras.put("page", page);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
