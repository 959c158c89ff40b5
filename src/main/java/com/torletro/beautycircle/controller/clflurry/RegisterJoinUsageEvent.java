/*
 * Reports which button was pressed on the register join page. It copies sources and liveId from
 * the static fields of RegisterEvent at construction time.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class RegisterJoinUsageEvent extends SessionInfo {
    /**
     * Initialised before the constructor body uses it, so ver is 13.
     */
    final String version = "13";

    public RegisterJoinUsageEvent(String buttonName) {
        super("BC_Register_Join_Usage");
        final Map<String, String> extras = new HashMap<String, String>();
        extras.put("sources", RegisterEvent.sources);
        if (RegisterEvent.liveId != null) {
            extras.put("live_id", RegisterEvent.liveId.toString());
        }
        extras.put("button_name", buttonName);
        extras.put("ver", version);
        this.setExtras(extras);
        fillAndReport();
    }
}
