package com.pf.common.utility;

/**
 * Lenient number parsing.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The text as a long; 0 when it is null or not a number.
     */
    public static long toLong(String s) {
        return toLong(s, 0L);
    }

    /**
     * The text (trimmed) as a long; the default when it is null or not a number.
     */
    public static long toLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
