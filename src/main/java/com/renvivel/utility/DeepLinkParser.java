package com.renvivel.utility;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a link of the app's own scheme, "ybc://host/segment/...": the host names the screen, a
 * numeric segment is the id of what it shows, and the first other segment is its parameter (a
 * keyword, an action name, ...).
 */
public final class DeepLinkParser {
    public static class DeepLinkResult {
        /** The host of the link, empty when it has none. */
        public String host = "";
        /** The first numeric segment, or null. */
        public Long id;
        /** The first numeric segment as written (a post link's post id), or null. */
        public String postId;
        /** The first segment that is not a number, or null. */
        public String param;
        /** The first segment, or "" when there is none. */
        public String action = "";
        /** Every segment after the host. */
        public ArrayList<String> listParam = new ArrayList<>();
    }

    private DeepLinkParser() {
    }

    public static DeepLinkResult parse(Uri uri) {
        DeepLinkResult result = new DeepLinkResult();
        if (uri == null) {
            return result;
        }
        if (uri.getHost() != null) {
            result.host = uri.getHost();
        }
        List<String> segments = uri.getPathSegments();
        result.listParam.addAll(segments);
        if (!segments.isEmpty()) {
            result.action = segments.get(0);
        }
        for (String segment : segments) {
            Long number = toLong(segment);
            if (number != null) {
                if (result.id == null) {
                    result.id = number;
                    result.postId = segment;
                }
            } else if (result.param == null) {
                result.param = segment;
            }
        }
        return result;
    }

    private static Long toLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
