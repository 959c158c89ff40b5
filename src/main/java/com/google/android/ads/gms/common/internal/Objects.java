/*
 * equal only forwards to a, so the two give the same answer for every pair, null included.
 */
package com.google.android.ads.gms.common.internal;

import java.util.Arrays;

/**
 * Null-safe equality and a hash of several values.
 */
public final class Objects {
    private Objects() {
    }

    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean equal(Object first, Object second) {
        return a(first, second);
    }

    /**
     * Arrays.hashCode counts each null as 0 and weighs the order of the values.
     */
    public static int a(Object... values) {
        return Arrays.hashCode(values);
    }
}
