/*
 * Builds and reports a BC_Pageview_Looksalon event through one of three constructors. Each one
 * fills a new string map, attaches it with setExtras and then calls fillAndReport. Two of them
 * copy the shared static RegisterEvent.source into the source key, so the value last assigned
 * there goes out with the event.
 */
package com.torletro.beautycircle.controller.clflurry;

import android.net.Uri;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class LooksalonPageViewEvent extends SessionInfo {

    public LooksalonPageViewEvent(String operation, String category, long numberPost, boolean mkd, long brandID) {
        super("BC_Pageview_Looksalon");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // category must be non-null because equals is called on it. YCN maps to subpage nail, and
        // any other value, including an empty string, maps to makeup.
        if (category.equals("YCN")) {
            extras.put("subpage", "nail");
        } else {
            extras.put("subpage", "makeup");
        }
        // Counts and brand IDs of zero or less are left out rather than sent as 0.
        if (numberPost > 0) {
            extras.put("number_post", Long.toString(numberPost));
        }
        if (brandID > 0) {
            extras.put("brand_id", Long.toString(brandID));
        }
        if (mkd) {
            extras.put("mkd", "1");
        }

        extras.put("source", RegisterEvent.source);
        extras.put("ver", "5");

        this.setExtras(extras);
        fillAndReport();
    }
    public LooksalonPageViewEvent(String operation, Uri bannerLink) {
        super("BC_Pageview_Looksalon");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        // bannerLink must be non-null because toString is called on it.
        extras.put("banner_link", bannerLink.toString());
        extras.put("ver", "5");

        this.setExtras(extras);
        fillAndReport();
    }
    public LooksalonPageViewEvent(String source) {
        super("BC_Pageview_Looksalon");
        Map<String, String> extras = new HashMap<>();
        extras.put("source", RegisterEvent.source);
        // The argument named source is stored under the operation key, while the source key comes
        // from RegisterEvent.
        extras.put("operation", source);
        extras.put("ver", "5");

        this.setExtras(extras);
        fillAndReport();
    }

}
