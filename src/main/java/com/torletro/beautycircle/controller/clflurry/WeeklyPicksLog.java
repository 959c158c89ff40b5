/*
 * Reports one weekly picks event per construction.
 */
package com.torletro.beautycircle.controller.clflurry;

import android.text.TextUtils;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Record weekly picks tab events.
 */

public class WeeklyPicksLog extends SessionInfo {
    public WeeklyPicksLog(String operation, String postId) {
        super("BC_Weekly_Picks");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // postID is left out when the id is null or empty.
        if (!TextUtils.isEmpty(postId)) {
            extras.put("postID", postId);
        }
        // sign_in is "no" when AccountManager has no account token and "yes" otherwise, read when
        // the event is built.
        extras.put("sign_in", (AccountManager.getAccountToken() == null) ? "no" : "yes");
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }

}
