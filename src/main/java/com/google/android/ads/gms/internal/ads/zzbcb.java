package com.google.android.ads.gms.internal.ads;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * A future of the ads engine; a(listener, executor) runs the listener on the executor once it is
 * done.
 */
public interface zzbcb<V> extends ListenableFuture<V> {
    default void a(Runnable listener, Executor executor) {
        addListener(listener, executor);
    }
}
