/*
 * Reports BC_Share with the account, source, operation, post or magazine ID and medium, all passed
 * through as given, at version 2.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class ShareEvent extends SessionInfo {

    public ShareEvent(String account, String source, String operation, String postid, String magazineid, String medium) {
        super("BC_Share");

        Map<String, String> extras = new HashMap<String, String>();
        extras.put("account", account);
        extras.put("source", source);
        extras.put("operation", operation);
        extras.put("post_id", postid);
        extras.put("magazine_id", magazineid);
        extras.put("medium", medium);
        extras.put("ver", "2");

        this.setExtras(extras);
        fillAndReport();
    }
}
