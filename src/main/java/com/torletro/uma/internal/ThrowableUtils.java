package com.torletro.uma.internal;

/**
 * Turns a checked throwable into one that can be thrown anywhere.
 */
public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * Returns a RuntimeException as it is and wraps any other exception; an Error is thrown as it
     * is. Callers write {@code throw ThrowableUtils.wrap(e)}.
     */
    public static RuntimeException wrap(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }
}
