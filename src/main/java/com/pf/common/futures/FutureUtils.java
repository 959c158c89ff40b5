package com.pf.common.futures;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.Exceptions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public final class FutureUtils {
    /**
     * Attaches the {@code callback} to be {@link CallingThread#MAIN executed on the main thread}
     * when the given {@code future} is completed.
     *
     * @return the future that was passed in (with the same type.)
     */
    public static <V> ListenableFuture<V> attach(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return attachOn(future, callback, CallingThread.MAIN);
    }

    /**
     * Attaches the {@code callback} to be {@link Executor#execute(Runnable) executed on the given
     * {@code executor}} when the given {@code future} is completed.
     *
     * @return the future that was passed in (with the same type.)
     */
    public static <V> ListenableFuture<V> attachOn(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        // Only CleanupFutureCallback is wrapped, so its cleanup runs after either outcome. Plain
        // callbacks pass through unchanged.
        if (callback instanceof CleanupFutureCallback) {
            callback = wrapCleanup((CleanupFutureCallback<V>) callback);
        }
        // The executor picks the callback thread. CallingThread.ANY runs it inline on the thread
        // that completes the future.
        Futures.addCallback(future, callback, executor);
        return future;
    }

    public static <V> FutureCallback<V> wrapCleanup(CleanupFutureCallback<V> callback) {
        return new CleanupWrapper<>(callback);
    }

    /**
     * Attaches the {@code callback} to be called on the main thread
     * when the given {@code future} is completed, return a handle that can be used
     * to clear (disable) the {@code callback}.
     *
     * @return A handle to the callback registration.
     */
    public static <V> CleanableCallbackHandle attachClearable(ListenableFuture<V> future,
                                                              FutureCallback<? super V> callback) {
        return attachClearableOn(future, callback, CallingThread.MAIN);
    }

    /**
     * Attaches the {@code callback} to be called on the given {@code executor}
     * when the given {@code future} is completed, return a handle that can be used
     * to clear (disable) the {@code callback}.
     *
     * @return A handle to the callback registration.
     */
    public static <V> CleanableCallbackHandle attachClearableOn(ListenableFuture<V> future,
                                                                FutureCallback<? super V> callback,
                                                                Executor executor) {
        // The returned handle is the registered callback itself. Clearing it stops later
        // deliveries, but cannot unregister it from the future.
        ClearableCallback<V> clearableCallback = new ClearableCallback<>(callback);
        Futures.addCallback(future, clearableCallback, executor);
        return clearableCallback;
    }

    /**
     * Returns the result of a future, uninterruptibly. If the future completed
     * exceptionally, its cause is rethrown through {@link Exceptions}.
     */
    public static <V> V getUnchecked(Future<V> future) {
        try {
            // Waits through interrupts and reports cancellation as CancellationException
            // unchanged.
            return Uninterruptibles.getUninterruptibly(future);
        } catch (ExecutionException e) {
            // Only the cause is passed on; the ExecutionException wrapper is dropped.
            throw Exceptions.propagate(e.getCause());
        }
    }

    /** Runs the delegate's cleanup after either outcome. */
    private static class CleanupWrapper<V> implements FutureCallback<V> {
        private final CleanupFutureCallback<V> delegate;

        CleanupWrapper(CleanupFutureCallback<V> delegate) {
            this.delegate = Preconditions2.checkNotNull(delegate);
        }

        @Override
        public void onSuccess(V result) {
            // The finally blocks run cleanup even when the delegate throws, and the exception
            // still propagates.
            try {
                delegate.onSuccess(result);
            } finally {
                delegate.cleanup();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            try {
                delegate.onFailure(t);
            } finally {
                delegate.cleanup();
            }
        }
    }

    public interface CleanableCallbackHandle {
        /**
         * For callers with nothing registered. It always reports cleared.
         */
        CleanableCallbackHandle NOOP = new CleanableCallbackHandle() {
            public void clear() { }
            public boolean isCleared() { return true; }
        };

        void clear();
        boolean isCleared();
    }
    private static final class ClearableCallback<V> implements FutureCallback<V>, CleanableCallbackHandle {
        /**
         * Atomic so a clear on one thread is seen by delivery on another.
         */
        private final AtomicReference<FutureCallback<? super V>> callback;

        ClearableCallback(FutureCallback<? super V> callback) {
            Preconditions.checkNotNull(callback, "callback can't be null");
            // Wrapping happens before the callback is stored, so clearing also suppresses cleanup.
            if (callback instanceof CleanupFutureCallback) {
                callback = wrapCleanup((CleanupFutureCallback<V>) callback);
            }
            this.callback = new AtomicReference<>(callback);
        }

        @Override
        public void onSuccess(V result) {
            // Read once into a local, so a concurrent clear cannot null it between the check and
            // the call. A delivery that has already read it still runs.
            FutureCallback<? super V> callback = this.callback.get();
            if (callback != null) {
                callback.onSuccess(result);
            }
        }

        @Override
        public void onFailure(Throwable t) {
            FutureCallback<? super V> callback = this.callback.get();
            if (callback != null) {
                callback.onFailure(t);
            }
        }

        @Override
        public void clear() {
            callback.set(null);
        }

        @Override
        public boolean isCleared() {
            // compareAndSet(null, null) succeeds only when the value is null and leaves it
            // unchanged, so this is a null check.
            return callback.compareAndSet(null, null);
        }
    }
}
