/*
 * Replaces a null Boolean, Long, Integer or String with a fixed fallback (false, zero or ""), each
 * wrapper delegating to firstNonNull, which returns the fallback only when the first argument is
 * null.
 */
package com.pf.common.utility;

public final class Defaults {
    public static boolean orFalse(Boolean nullable) {
        return firstNonNull(nullable, false);
    }

    public static long orZero(Long nullable) {
        return firstNonNull(nullable, 0l);
    }

    public static int orZero(Integer nullable) {
        return firstNonNull(nullable, 0);
    }

    public static String orEmpty(String nullable) {
        return firstNonNull(nullable, "");
    }

    public static <T> T firstNonNull(T nullable, T def) {
        return nullable == null ? def : nullable;
    }
}
