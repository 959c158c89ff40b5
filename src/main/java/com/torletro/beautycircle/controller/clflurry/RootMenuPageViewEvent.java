/*
 * Reports BC_PageView_RootMenu in two shapes. One is a show with sign-in state, the entry source
 * read from BroadcastSource and an account type. The other is a dwell-time record for a menu item.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.you.UModuleEventManager;
import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class RootMenuPageViewEvent extends SessionInfo {

    public RootMenuPageViewEvent(String item) {
        super("BC_PageView_RootMenu");

        Map<String, String> extras = new HashMap<>();
        extras.put("operation", "show");
        extras.put("item", item);
        extras.put("source", BroadcastSource.source);
        extras.put("registered", AccountManager.getUserInfo() == null ? "no" : "yes");
        String accountType = "user";
        // Only when BroadcastSource.source is push_notification is account_type taken from the
        // token of UModuleEventManager. A null token falls back to user.
        if ("push_notification".equals(BroadcastSource.source)) {
            accountType = UModuleEventManager.getInstance().getToken();
        }
        extras.put("account_type", accountType == null ? "user" : accountType);
        extras.put("ver", "6");
        this.setExtras(extras);
        fillAndReport();
    }

    public RootMenuPageViewEvent(String item, Long currentTime, Long stayTime) {
        super("BC_PageView_RootMenu");
        // currentTime must be non-null. A value of zero skips reporting. Otherwise, 2000 and a
        // stayTime of 5000 give a duration of 3000, and a duration of zero or less omits the key.
        if (currentTime == 0) {
            return;
        }

        Map<String, String> extras = new HashMap<>();
        extras.put("item", item);
        final long duration = (stayTime - currentTime);
        if (duration > 0) {
            extras.put("duration", String.valueOf(duration));
        }
        extras.put("ver", "6");

        this.setExtras(extras);
        fillAndReport();
    }

}
