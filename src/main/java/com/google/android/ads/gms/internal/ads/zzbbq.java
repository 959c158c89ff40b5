package com.google.android.ads.gms.internal.ads;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The ads engine's future steps.
 */
public final class zzbbq {
    private zzbbq() {
    }

    /** The future of what the function makes, on the executor, of the input's value. */
    public static <I, O> zzbcb<O> a(zzbcb<I> input, AsyncFunction<? super I, ? extends O> function, Executor executor) {
        zzbcl<O> output = new zzbcl<>();
        output.setFuture(Futures.transformAsync(input, function, executor));
        return output;
    }

    /** The input's outcome, or a TimeoutException when it is not done within the time. */
    public static <V> zzbcb<V> a(zzbcb<V> input, long timeout, TimeUnit unit, ScheduledExecutorService scheduler) {
        zzbcl<V> output = new zzbcl<>();
        output.setFuture(Futures.withTimeout(input, timeout, unit, scheduler));
        return output;
    }
}
