/*
 * Builds and at once reports one BC_Horoscope event from its constructor, carrying the given
 * operation and version 1; creating an instance is its whole use.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Horoscope page: what the user did there (show, scroll_banner, ...).
 */
public class HoroscopeLogger extends SessionInfo {
    public HoroscopeLogger(String operation) {
        super("BC_Horoscope");

        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
