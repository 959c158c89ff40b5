/*
 * Reports BC_Get_Coins analytics events that carry the signed-in user's purchased and limited-time
 * coin balances, read from AccountManager's current user info. Each static entry point builds a
 * new event and fills a string map of extras tagged with ver 1. It then attaches the map with
 * setExtras before calling fillAndReport, so the extras are in place when the report is made.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.SessionInfo;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Defaults;

import java.util.HashMap;
import java.util.Map;

public class CoinsEvent extends SessionInfo {
    private CoinsEvent() {
        super("BC_Get_Coins");
    }

    /**
     * Records a show operation with both the page name and the page type. Nothing is reported when
     * there is no user info or no credit record.
     */
    public static void logShow(String pageName, String pageType) {
        UserInfo userInfo = AccountManager.getUserInfo();
        if (userInfo == null || userInfo.credit == null) {
            return;
        }

        long purchasedCoins = Defaults.orZero(userInfo.credit.credit);
        long limitedTimeCoins = Defaults.orZero(userInfo.credit.timeLimitCoin);

        CoinsEvent coinsEvent = new CoinsEvent();
        Map<String, String> info = new HashMap<String, String>();
        info.put("operation", "show");
        info.put("page_type", pageType);
        info.put("purchased_coins", String.valueOf(purchasedCoins));
        info.put("limited_time_coins", String.valueOf(limitedTimeCoins));
        info.put("page", pageName);
        info.put("ver", "1");
        coinsEvent.setExtras(info);
        coinsEvent.fillAndReport();
    }

    /**
     * Works like logShow, but the operation is chosen by the caller and no page_type entry is
     * added.
     */
    public static void logOperation(String operation, String pageName) {
        UserInfo userInfo = AccountManager.getUserInfo();
        if (userInfo == null || userInfo.credit == null) {
            return;
        }

        long purchasedCoins = Defaults.orZero(userInfo.credit.credit);
        long limitedTimeCoins = Defaults.orZero(userInfo.credit.timeLimitCoin);

        CoinsEvent coinsEvent = new CoinsEvent();
        Map<String, String> info = new HashMap<String, String>();
        info.put("operation", operation);
        info.put("purchased_coins", String.valueOf(purchasedCoins));
        info.put("limited_time_coins", String.valueOf(limitedTimeCoins));
        info.put("page", pageName);
        info.put("ver", "1");
        coinsEvent.setExtras(info);
        coinsEvent.fillAndReport();
    }
}
