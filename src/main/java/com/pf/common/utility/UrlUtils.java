package com.pf.common.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encoding of URL parts.
 */
public final class UrlUtils {

    private static final String UTF_8 = "UTF-8";

    private UrlUtils() {
    }

    /**
     * Form-encodes the text (UTF-8); null gives "".
     */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Decodes form-encoded text (UTF-8); null gives "".
     */
    public static String decode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw Exceptions.propagate(e);
        }
    }
}
