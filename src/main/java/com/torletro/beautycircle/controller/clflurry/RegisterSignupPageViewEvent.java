/*
 * Reports BC_PageView_Register_Signup with the static sources from RegisterEvent, an optional mkd
 * flag and the live ID, at version 16.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class RegisterSignupPageViewEvent extends SessionInfo {
    public RegisterSignupPageViewEvent(boolean mkd) {
        this(mkd, null);
    }

    /**
     * The only caller passes a null liveId, so live_id starts as a null value. The later put
     * replaces it when RegisterEvent.liveId is set, because a second put on the same key
     * overwrites the value.
     */
    private RegisterSignupPageViewEvent(boolean mkd, final String liveId) {
        super("BC_PageView_Register_Signup");
        final Map<String, String> extras = new HashMap<String, String>();
        extras.put("sources", RegisterEvent.sources);
        extras.put("live_id", liveId);
        if (mkd) {
            extras.put("mkd", "1");
        }
        extras.put("ver", "16");
        if (RegisterEvent.liveId != null) {
            extras.put("live_id", RegisterEvent.liveId.toString());
        }
        this.setExtras(extras);
        fillAndReport();
    }
}
