package com.pf.common.utility;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters of a URL.
 */
public final class UrlParams {

    private UrlParams() {
    }

    /**
     * Names and decoded values in the order they stand; a name without "=" has the value "", and
     * a later value of the same name wins.
     */
    public static Map<String, String> parse(URL url) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
        return params;
    }
}
