/*
 * Constructing this class reports one banner-enable event with the operation and the version
 * field; field initializers run before the constructor body, so version is already set here.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Log for banner
 */
public class BannerEnableLog extends SessionInfo{
    final String version = "1";
    public BannerEnableLog(String operation) {
        super("BC_enable_banner");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("ver", version);
        setExtras(extras);

        fillAndReport();
    }
}
