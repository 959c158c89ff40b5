/*
 * Reports BC_PageView_UserProfilePage with the page name and operation. One constructor can also
 * add a user ID and a shop look source type.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class UserProfilePageViewEvent extends SessionInfo {

    public UserProfilePageViewEvent(String pageName, String operation, Long userId, String shopLookSourceType) {
        super("BC_PageView_UserProfilePage");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("page_name", pageName);
        // A null userId omits the key rather than storing null.
        if (userId != null) {
            extras.put("user_id", userId.toString());
        }
        // Only the ymk_launcher_tile type is forwarded. Any other type, including null, is left
        // out.
        if ("ymk_launcher_tile".equals(shopLookSourceType)) {
            extras.put("shop_look_source_type", shopLookSourceType);
        }
        extras.put("ver", "3");
        this.setExtras(extras);
        fillAndReport();
    }

    /**
     * Sends only the operation, page name and version, with no user or source keys.
     */
    public UserProfilePageViewEvent(String pageName, String operation) {
        super("BC_PageView_UserProfilePage");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("page_name", pageName);
        extras.put("ver", "3");
        this.setExtras(extras);
        fillAndReport();
    }
}
