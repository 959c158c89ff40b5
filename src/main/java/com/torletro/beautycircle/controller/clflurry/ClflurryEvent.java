package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports one BC_Try_It event: the try-it button of a post or product was clicked, with where it
 * was (location, category), what it tries (look type, SKU and item) and the post's contest.
 */
public class ClflurryEvent extends SessionInfo {
    public ClflurryEvent(String operation, String location, String lookType, String category, Long postId,
                         Long contestId, boolean hasActionButton, String skuGuid, String skuItemGuid) {
        super("BC_Try_It");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation);
        extras.put("location", location);
        extras.put("look_type", lookType);
        extras.put("category", category);
        if (postId != null) {
            extras.put("post_id", String.valueOf(postId));
        }
        if (contestId != null && contestId != -1L) {
            extras.put("contest_id", String.valueOf(contestId));
        }
        extras.put("action_button", hasActionButton ? "yes" : "no");
        extras.put("sku_guid", skuGuid);
        extras.put("sku_item_guid", skuItemGuid);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
