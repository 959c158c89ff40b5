package com.pf.common.utility;

import java.text.NumberFormat;

/**
 * Null-safe string helpers.
 */
public final class StringUtils2 {

    private StringUtils2() {
    }

    /**
     * True for null and "".
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for null, "" and text of white space only.
     */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two nulls are equal; null equals no text.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Orders null before any text.
     */
    public static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    /**
     * The text without leading and trailing white space; null gives "".
     */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * A count with the locale's grouping, e.g. 12,345.
     */
    public static String formatNumber(long n) {
        return NumberFormat.getIntegerInstance().format(n);
    }
}
