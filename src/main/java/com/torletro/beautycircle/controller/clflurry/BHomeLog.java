/*
 * Reports home-page events: each constructor builds an extras map, sets it and calls
 * fillAndReport, so every new instance sends one event. The five-argument form delegates with
 * defaults that drop the optional keys. A separate two-argument form reports a post shown while
 * scrolling.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.pf.common.utility.NetworkErrorUtils;
import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The information of main frame.
 */
public class BHomeLog extends SessionInfo {
    public BHomeLog(String operation, String pageType, String buttonType, boolean fromClick, long numberPost) {
        // A staytime of 0, an index of -1 and a null hasAd each fail their checks below, so those
        // keys are left out.
        this(operation, pageType, buttonType, fromClick, numberPost, 0, -1, null);
    }

    public BHomeLog(String operation, String pageType, String buttonType, boolean fromClick, long numberPost, long staytime, int first_visibleindex, Boolean hasAd) {
        super("BC_B_Home");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("page_type", pageType);
        if ("click".equals(operation))
            extras.put("button_type", buttonType);
        // For "show" the post count is never sent; otherwise it is sent only when above zero, so
        // ("click", "feed", "like", false, 12) yields button_type "like" and number_post "12".
        if ("show".equals(operation))
            extras.put("from_click", Boolean.toString(fromClick).toLowerCase(Locale.US));
        else if (numberPost > 0)
            extras.put("number_post", Long.toString(numberPost));
        if ("show".equals(operation))
            extras.put("search_btn", "search_btn".equals(buttonType) ? "1" : "0");
        if (staytime > 0)
            extras.put("staytime", Long.toString(staytime));
        // Zero is a valid first visible index; only negative values are skipped.
        if (first_visibleindex >= 0 )
            extras.put("1st_visibleindex", Integer.toString(first_visibleindex));
        if ("show".equals(operation))
            extras.put("network", NetworkErrorUtils.isNetworkAvailable() ? "1" : "0");
        if (hasAd != null)
            extras.put("has_ad", hasAd ? "1" : "0");

        extras.put("ver", "11");
        setExtras(extras);
        fillAndReport();
    }

    public BHomeLog(String pageType, String postId) {
        super("BC_B_Home");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", "show_of_scroll");
        extras.put("page_type", pageType);
        extras.put("post_id", postId);
        extras.put("ver", "11");
        setExtras(extras);
        fillAndReport();
    }
}
