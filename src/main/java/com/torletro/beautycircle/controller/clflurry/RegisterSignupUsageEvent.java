/*
 * Reports BC_Register_Signup_Usage with the pressed button name plus the static sources from
 * RegisterEvent and, when set, its live ID, at version 16.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class RegisterSignupUsageEvent extends SessionInfo {
    public RegisterSignupUsageEvent(String buttonName) {
        super("BC_Register_Signup_Usage");
        final Map<String, String> extras = new HashMap<String, String>();
        extras.put("button_name", buttonName);
        extras.put("sources", RegisterEvent.sources);
        extras.put("ver", "16");
        if (RegisterEvent.liveId != null) {
            extras.put("live_id", RegisterEvent.liveId.toString());
        }
        this.setExtras(extras);
        fillAndReport();
    }
}
