package com.pf.common.base;

/**
 * Argument checks that throw at once, with the caller's message.
 */
public final class Preconditions2 {

    private Preconditions2() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * The message is built with {@link String#format} only when the check fails.
     */
    public static <T> T checkNotNull(T reference, String errorMessageTemplate, Object... errorMessageArgs) {
        if (reference == null) {
            throw new NullPointerException(String.format(errorMessageTemplate, errorMessageArgs));
        }
        return reference;
    }

    /**
     * A key (a preference key, a database name) may not be null. An empty key names no entry, so
     * a read of it gives the default (OneOnOnePreferenceHelper reads its saved looks under an empty
     * key while no one is signed in).
     */
    public static String checkKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        return key;
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
