/*
 * Reports one broadcast-message event per construction, combining the static
 * BroadcastSource.source, the given ids and the locale AccountManager returns at that moment.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Broadcast a message for specific users.
 */
public class BroadcastMessageLog extends SessionInfo {
    public BroadcastMessageLog(String initialId, String messageId) {
        super("BCX_Message_Broadcast");

        Map<String, String> extras = new HashMap<>();
        // Read from shared static state when the constructor runs.
        extras.put("source", BroadcastSource.source);
        extras.put("initial_id", initialId);
        extras.put("language", AccountManager.getLocale());
        extras.put("message_id", messageId);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
