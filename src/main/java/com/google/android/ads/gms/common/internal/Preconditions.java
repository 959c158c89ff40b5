package com.google.android.ads.gms.common.internal;

/**
 * Checks of arguments and state that fail at once.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /** The reference, when it is not null. */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    /** The reference, when it is not null; else a NullPointerException with the message. */
    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /** Fails with the message unless the state holds. */
    public static void a(boolean state, Object message) {
        if (!state) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }
}
