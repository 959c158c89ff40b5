package com.pf.common.utility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Null-safe helpers for weak and soft references.
 */
public final class References {

    private static final Reference<Object> EMPTY = new WeakReference<>(null);

    private References() {
    }

    /**
     * What the reference points to; null for a null or cleared reference.
     */
    public static <T> T referent(Reference<? extends T> reference) {
        return reference == null ? null : reference.get();
    }

    /**
     * A reference to nothing, to stand in a field until a real one is set.
     */
    @SuppressWarnings("unchecked")
    public static <T> Reference<T> emptyReference() {
        return (Reference<T>) EMPTY;
    }
}
