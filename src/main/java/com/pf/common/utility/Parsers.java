/*
 * Parses float, int and long strings, returning a default (zero unless given) when parsing fails
 * instead of throwing.
 */
package com.pf.common.utility;

public final class Parsers {

    public static float parseFloat(String val) {
        return parseFloat(val, 0.0f);
    }

    public static float parseFloat(String val, float def) {
        try {
            // Catching Throwable means null, malformed text and out-of-range values all yield def,
            // e.g. parseInt("12a") and parseInt("9999999999") both give 0.
            return Float.parseFloat(val);
        } catch (Throwable e) {
            /* ignore*/
        }
        return def;
    }

    public static int parseInt(String val) {
        return parseInt(val, 0);
    }

    public static int parseInt(String val, int def) {
        try {
            return Integer.parseInt(val);
        } catch (Throwable e) {
            /* ignore*/
        }
        return def;
    }

    public static long parseLong(String val) {
        return parseLong(val, 0);
    }

    public static long parseLong(String val, long def) {
        try {
            return Long.parseLong(val);
        } catch (Throwable e) {
            /* ignore*/
        }
        return def;
    }
}
