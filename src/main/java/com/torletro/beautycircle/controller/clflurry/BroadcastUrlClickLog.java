/*
 * Reports one click on a broadcast message's URL per construction, with the same keys as the
 * broadcast message event but under its own event name.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The URL of broadcast message is clicked.
 */
public class BroadcastUrlClickLog extends SessionInfo {
    public BroadcastUrlClickLog(String initialId, String messageId) {
        super("BCX_Message_Broadcast_Url_Clicks");

        Map<String, String> extras = new HashMap<>();
        // Shares the static source with the broadcast message event, so both report the same
        // source value.
        extras.put("source", BroadcastSource.source);
        extras.put("initial_id", initialId);
        extras.put("language", AccountManager.getLocale());
        extras.put("message_id", messageId);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
