package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports one BC_Promote_Register event: the sign-up invitation was shown or joined.
 */
public class ViewLogEvent extends SessionInfo {
    public ViewLogEvent(String operation) {
        super("BC_Promote_Register");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
