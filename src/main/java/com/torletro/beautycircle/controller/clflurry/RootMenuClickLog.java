/*
 * Constructing this class reports one root menu click. It always sends operation "click", plus the
 * item chosen, the tab that was open before, and version "3".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * When the log with menu item Click
 *
 */
public class RootMenuClickLog extends SessionInfo {
    public RootMenuClickLog(String item,String previousTab) {
        super("BC_Click_RootMenu");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", "click");
        extras.put("item", item);
        extras.put("previous_tab", previousTab);
        extras.put("ver", "3");
        setExtras(extras);
        fillAndReport();
    }
}
