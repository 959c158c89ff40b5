package com.pf.common.futures;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

/**
 * A wrapper for a {@link ListenableFuture} that produces another {@code ListenableFuture} that
 * is computed by the supplied functions or {@link FutureCallback}s when this future is satisfied.
 *
 * @param <V> the result of the operation.
 */
public final class ChainableFuture<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {

    /**
     * Instances come only from wrap, which keeps wrappers from nesting.
     */
    private ChainableFuture(ListenableFuture<V> delegate) {
        super(delegate);
    }

    /**
     * Creates a {@code ChainableFuture} that wraps the underlying {@code ListenableFuture}.
     *
     * @param delegate the underlying {@code ListenableFuture} to wrap.
     * @param <V> the result of the operation.
     * @return a {@code ChainableFuture} that wraps the underlying {@code ListenableFuture}.
     */
    public static <V> ChainableFuture<V> wrap(ListenableFuture<V> delegate) {
        // An existing ChainableFuture is returned as is, so a wrapper never wraps another wrapper.
        return (delegate instanceof ChainableFuture) ? (ChainableFuture<V>) delegate : new ChainableFuture<V>(delegate);
    }

    /**
     * @see Futures#catching(ListenableFuture, Class, Function, Executor)
     */
    public <X extends Throwable> ChainableFuture<V> catching(Class<X> exceptionType, Function<? super X, ? extends V> fallbackFunction) {
        // The direct executor runs the fallback on the thread that completes the delegate, or on
        // the caller's thread if it is already done. Keep fallbacks short.
        return wrap(Futures.catching(delegate(), exceptionType, fallbackFunction, MoreExecutors.directExecutor()));
    }

    /**
     * Produces a {@code ChainableFuture} whose result is computed by transforming the result of
     * the delegate {@code ListenableFuture} on a direct executor.
     *
     * @see Futures#transform(ListenableFuture, Function, Executor)
     */
    public <O> ChainableFuture<O> transform(Function<? super V, ? extends O> function) {
        // Same direct-executor rule as catching: the function runs on the completing thread or the
        // caller's thread.
        return wrap(Futures.transform(delegate(), function, MoreExecutors.directExecutor()));
    }

    /**
     * Produces a {@code ChainableFuture} whose result is computed by transforming the result of
     * the delegate {@code ListenableFuture} on the supplied executor.
     *
     * @see Futures#transform(ListenableFuture, Function, Executor)
     */
    public <O> ChainableFuture<O> transformOn(Function<? super V, ? extends O> function, Executor executor) {
        return wrap(Futures.transform(delegate(), function, executor));
    }

    /**
     * Produces a {@code ChainableFuture} whose result is computed by transforming the result of
     * the delegate {@code ListenableFuture} asynchronously on a direct executor.
     *
     * @see Futures#transformAsync(ListenableFuture, AsyncFunction, Executor)
     */
    public <O> ChainableFuture<O> transformAsync(AsyncFunction<? super V, ? extends O> function) {
        // The function returns a future, and the result follows that inner future. The function
        // itself runs on the direct executor.
        return wrap(Futures.transformAsync(delegate(), function, MoreExecutors.directExecutor()));
    }

    /**
     * Produces a {@code ChainableFuture} whose result is computed by transforming the result of
     * the delegate {@code ListenableFuture} asynchronously on the supplied executor.
     *
     * @see Futures#transformAsync(ListenableFuture, AsyncFunction, Executor)
     */
    public <O> ChainableFuture<O> transformAsyncOn(AsyncFunction<? super V, ? extends O> function, Executor executor) {
        // Only the outer function runs on the executor; the inner future completes wherever it
        // runs.
        return wrap(Futures.transformAsync(delegate(), function, executor));
    }

    /**
     * Attaches the {@code FutureCallback} to fire on the main thread when this future is
     * satisfied. The returned future wraps the same delegate as this future.
     *
     * @see FutureUtils#attach(ListenableFuture, FutureCallback)
     */
    public ChainableFuture<V> addCallback(FutureCallback<? super V> callback) {
        // Steps chained after this one start when the delegate completes. They do not wait for the
        // callback.
        return wrap(FutureUtils.attach(delegate(), callback));
    }

    /**
     * Attaches the {@code FutureCallback} to fire when this future is satisfied. The returned
     * future wraps the same delegate as this future.
     *
     * @see FutureUtils#attachOn(ListenableFuture, FutureCallback, Executor)
     */
    public ChainableFuture<V> addCallbackOn(FutureCallback<? super V> callback, Executor executor) {
        // Same as addCallback: chained steps do not wait for the callback running on the executor.
        return wrap(FutureUtils.attachOn(delegate(), callback, executor));
    }
}
