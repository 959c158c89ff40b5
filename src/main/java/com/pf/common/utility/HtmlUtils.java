package com.pf.common.utility;

import android.text.TextUtils;

/**
 * Plain text as HTML.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * Escapes the characters HTML gives a meaning to and turns line breaks into &lt;br&gt;; null
     * gives "".
     */
    public static String toHtml(String text) {
        if (text == null) {
            return "";
        }
        return TextUtils.htmlEncode(text).replace("\r\n", "<br>").replace("\n", "<br>");
    }
}
