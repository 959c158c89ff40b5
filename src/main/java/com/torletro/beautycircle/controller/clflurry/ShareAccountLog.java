/*
 * Constructing this class reports one share-my-account event with the operation and share target
 * as given, plus version "1"; each new instance sends one event.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the usage information of share my account.
 */
public class ShareAccountLog extends SessionInfo {
    public ShareAccountLog(String operation, String share_to) {
        super("BC_share_my_account");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("share_to", share_to);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
