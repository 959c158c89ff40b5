package com.pf.common.utility;

import java.util.concurrent.Callable;

/**
 * Turns checked exceptions into unchecked ones.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Throws the throwable as it is when it is unchecked, else wrapped in a RuntimeException.
     * Declared to return, so that callers can write {@code throw Exceptions.propagate(t);}.
     */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new RuntimeException(t);
    }

    /**
     * Calls the callable; what it throws comes out through {@link #propagate}.
     */
    public static <V> V call(Callable<V> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw propagate(e);
        }
    }
}
