/*
 * Reports BC_Redeem_List for the given operation, with sources fixed to reward_page and version 1.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class RedeemListEvent extends SessionInfo{
    public RedeemListEvent(String operation) {
        super("BC_Redeem_List");

        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("sources", "reward_page");
        extras.put("ver", "1");

        this.setExtras(extras);
        fillAndReport();
    }
}
