/*
 * Reports BC_SessionBegin with the current time, formatted by java.sql.Timestamp.toString in the
 * default time zone as yyyy-mm-dd hh:mm:ss.fffffffff.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class SessionBeginEvent extends SessionInfo {
    public SessionBeginEvent() {
        super("BC_SessionBegin");
        Map<String, String> extras = new HashMap<>();
        long time = System.currentTimeMillis();
        java.sql.Timestamp timestamp = new Timestamp(time);
        extras.put("timestamp", timestamp.toString());
        this.setExtras(extras);
        fillAndReport();
    }
}
