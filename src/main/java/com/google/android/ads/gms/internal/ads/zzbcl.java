package com.google.android.ads.gms.internal.ads;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * A future of the ads engine that its maker completes: with a value, a failure, or another future's
 * outcome.
 */
public class zzbcl<V> extends AbstractFuture<V> implements zzbcb<V> {
    @Override
    public boolean set(V value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable failure) {
        return super.setException(failure);
    }

    @Override
    public boolean setFuture(ListenableFuture<? extends V> future) {
        return super.setFuture(future);
    }
}
