/*
 * Reports coin page events through two static methods. The private constructor only names the
 * event, so each method creates its own instance, fills the extras and calls fillAndReport once.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * When the user open the coin page.
 */
public class CoinPageLog extends SessionInfo {

    /**
     * Private, so instances exist only inside the static methods, which send the extras.
     */
    private CoinPageLog() { super("BC_Coinpage"); }

    public static void showCoinPage(String purchasedCoin, String limitedCoin, String source) {
        CoinPageLog log = new CoinPageLog();

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", "show");
        extras.put("purchased_coins", purchasedCoin);
        extras.put("limited_time_coins", limitedCoin);
        extras.put("source", source);
        extras.put("ver", "2");
        log.setExtras(extras);
        log.fillAndReport();
    }

    public static void trackCoinPageAction(String operation, String isHistory, String purchasedCoin, String limitedCoin, String source) {
        CoinPageLog log = new CoinPageLog();

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // Unlike the show event, actions also carry the history button flag and take their
        // operation from the caller.
        extras.put("history_btn", isHistory);
        extras.put("purchased_coins", purchasedCoin);
        extras.put("limited_time_coins", limitedCoin);
        extras.put("source", source);
        extras.put("ver", "2");
        log.setExtras(extras);
        log.fillAndReport();
    }
}
