/*
 * Reports BC_Shop_Look_Page in three shapes: a plain action, a look with its sold-out state and
 * post, or a stay time. Each shape is tagged with the class-wide shop look source, which
 * setShopLookSource stores and every construction reads, so the setter must run before
 * construction. All three use version 3.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class ShopLookPageEvent extends SessionInfo {
    /**
     * Kept separately from the fields with the same names in PostIdEvent, so each class needs its
     * own setShopLookSource call.
     */
    private static String shopLookSourceType;
    private static String shopLookSourceId;

    public ShopLookPageEvent(String operation, String source, String eventId, String eventLocale) {
        super("BC_Shop_Look_Page");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("source", source);
        extras.put("event_id", eventId);
        extras.put("event_locale", eventLocale);
        extras.put("ver", "3");
        this.setExtras(addShopLookSource(extras));
        fillAndReport();
    }

    /**
     * true is sent as soldout and false as normal. Because lookStatus is a primitive, the key is
     * always present.
     */
    public ShopLookPageEvent(String operation, String source, boolean lookStatus, String postId, String eventId, String eventLocale) {
        super("BC_Shop_Look_Page");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("source", source);
        extras.put("look_status", lookStatus ? "soldout" : "normal");
        extras.put("post_id", postId);
        extras.put("event_id", eventId);
        extras.put("event_locale", eventLocale);
        extras.put("ver", "3");
        this.setExtras(addShopLookSource(extras));
        fillAndReport();
    }

    /**
     * staytime is sent as its decimal string, so 1500 becomes the string 1500.
     */
    public ShopLookPageEvent(String operation, String source, long staytime, String eventId, String eventLocale) {
        super("BC_Shop_Look_Page");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("source", source);
        extras.put("staytime", Long.toString(staytime));
        extras.put("event_id", eventId);
        extras.put("event_locale", eventLocale);
        extras.put("ver", "3");
        this.setExtras(addShopLookSource(extras));
        fillAndReport();
    }

    /**
     * Replaces the stored type and ID for every later event of this class until it is called
     * again.
     */
    public static void setShopLookSource(String sourceType, String sourceId) {
        shopLookSourceType = sourceType;
        shopLookSourceId = sourceId;
    }

    /**
     * Unlike the PostIdEvent version, this writes both keys for any source type. An unset source
     * is sent as null values.
     */
    private static Map<String, String> addShopLookSource(Map<String, String> extras) {
        extras.put("shop_look_source_type", shopLookSourceType);
        extras.put("shop_look_source_id", shopLookSourceId);
        return extras;
    }
}
