/*
 * Reports BC_PageView_Register_Join using the static sources and liveId from RegisterEvent. Those
 * values must be set before construction to be included.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class RegisterJoinPageViewEvent extends SessionInfo {
    /**
     * Field initialisers run after super returns and before the rest of the constructor body, so
     * version already holds 13 when it is put.
     */
    final String version = "13";

    public RegisterJoinPageViewEvent(boolean mkd) {
        super("BC_PageView_Register_Join");
        final Map<String, String> extras = new HashMap<String, String>();
        extras.put("sources", RegisterEvent.sources);
        if (RegisterEvent.liveId != null) {
            extras.put("live_id", RegisterEvent.liveId.toString());
        }
        if (mkd) {
            extras.put("mkd", "1");
        }
        extras.put("ver", version);
        this.setExtras(extras);
        fillAndReport();
    }
}
