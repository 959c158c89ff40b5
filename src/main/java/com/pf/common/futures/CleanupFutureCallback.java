package com.pf.common.futures;

import com.google.common.util.concurrent.FutureCallback;

/**
 * A callback whose {@link #cleanup} is meant to run after its {@link #onSuccess} or
 * {@link #onFailure} has been called.
 */
public interface CleanupFutureCallback<V> extends FutureCallback<V> {
    /**
     * FutureUtils' wrapper calls this after onSuccess or onFailure, even if they throw.
     */
    void cleanup();
}
