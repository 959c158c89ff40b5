package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.api.PendingResult;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.api.ResultCallback;
import com.google.android.ads.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A call's result that comes later: b(result) sets it once; the callback set with
 * a(ResultCallback) and the status listeners hear it. c(status) fails it with the call's failed
 * result; a() cancels it (status 16). c() is its id, f() whether it was made to outlive its
 * client (never, here), g() whether it is done.
 */
public abstract class BasePendingResult<R extends Result> extends PendingResult<R> {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Object lock = new Object();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private final Integer id = NEXT_ID.incrementAndGet();
    private ResultCallback<? super R> callback;
    private ah consumedListener;
    private R result;
    private boolean cancelled;
    private boolean keptAfterClient;
    private boolean handedToClient;

    /** The result of this call failed with the status. */
    protected abstract R b(Status status);

    /** Sets the result once; later ones are dropped. */
    public final void b(R value) {
        ResultCallback<? super R> toCall;
        List<StatusListener> listeners;
        synchronized (lock) {
            if (result != null || cancelled) {
                return;
            }
            result = value;
            toCall = callback;
            listeners = new ArrayList<>(statusListeners);
            statusListeners.clear();
        }
        for (StatusListener listener : listeners) {
            listener.a(value.a());
        }
        if (toCall != null) {
            deliver(toCall, value);
        }
    }

    /** Fails the call with the status, unless it already has its result. */
    public final void c(Status status) {
        synchronized (lock) {
            if (result != null) {
                return;
            }
        }
        b(b(status));
    }

    @Override
    public final void a() {
        synchronized (lock) {
            if (result != null || cancelled) {
                return;
            }
        }
        R cancelResult = b(new Status(16));
        b(cancelResult);
        synchronized (lock) {
            if (result == cancelResult) {
                cancelled = true;
            }
        }
    }

    @Override
    public final boolean b() {
        synchronized (lock) {
            return cancelled;
        }
    }

    @Override
    public final void a(ResultCallback<? super R> resultCallback) {
        R ready;
        synchronized (lock) {
            callback = resultCallback;
            ready = result;
        }
        if (resultCallback != null && ready != null) {
            deliver(resultCallback, ready);
        }
    }

    @Override
    public final void a(StatusListener listener) {
        R ready;
        synchronized (lock) {
            ready = result;
            if (ready == null) {
                statusListeners.add(listener);
                return;
            }
        }
        listener.a(ready.a());
    }

    @Override
    public final Integer c() {
        return id;
    }

    /** Sets who hears that the result was used up. */
    final void a(ah listener) {
        synchronized (lock) {
            consumedListener = listener;
        }
    }

    /** True when the call was made to outlive its client. */
    public final boolean f() {
        synchronized (lock) {
            return keptAfterClient;
        }
    }

    /** True once the result is set. */
    public final boolean g() {
        synchronized (lock) {
            return result != null;
        }
    }

    /** Marks the call as handed to a client's state manager. */
    public final void h() {
        synchronized (lock) {
            handedToClient = true;
        }
    }

    private void deliver(ResultCallback<? super R> resultCallback, R value) {
        resultCallback.a(value);
        ah listener;
        synchronized (lock) {
            listener = consumedListener;
        }
        if (listener != null) {
            listener.a(this);
        }
    }
}
