/*
 * Reports free-sample list events. Both constructors take the source from RegisterEvent's static
 * field; one adds the locale on "show" and the other adds an event id.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Free samples list in coin page
 */
public class FreeSampleListLog extends SessionInfo {
    public FreeSampleListLog(String operation) {
        super("BC_Event_Freesample_List");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("source", RegisterEvent.source);
        // The locale is read from AccountManager only for "show", so other operations send no
        // locale key.
        if ("show".equals(operation))
            extras.put("locale", AccountManager.getLocale());
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }

    public FreeSampleListLog(String operation, String EventId) {
        super("BC_Event_Freesample_List");

        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // This form never sends a locale, even for "show".
        extras.put("event_id", EventId);
        extras.put("source", RegisterEvent.source);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
