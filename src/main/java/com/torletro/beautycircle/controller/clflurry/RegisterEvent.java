/*
 * Reports the BC_Register outcome and holds static registration context that the other register
 * events in this package read.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class RegisterEvent extends SessionInfo {
    public static String source = null;
    public static String registerSourceDetail = null;
    public static String sources = null;
    /**
     * Also read by the register join and signup events. This constructor clears it after
     * reporting, so a live ID goes out with at most one registration report until it is set again.
     */
    public static Long liveId = null; // register from live

    public RegisterEvent(String account, String success) {
        super("BC_Register");

        final Map<String, String> extras = new HashMap<String, String>();
        // sources is read but not reset here, so it carries over to later events.
        extras.put("sources", sources);
        if (liveId != null) {
            extras.put("live_id", liveId.toString());
        }
        extras.put("account", account);
        extras.put("success", success);
        extras.put("ver", "23");

        this.setExtras(extras);
        fillAndReport();
        liveId = null;
    }
}
