package com.google.android.ads.gms.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of some work that completes once, with a result or an exception. Its
 * TaskCompletionSource completes it; the listeners run on the thread that completes it, or at once
 * when it is already complete.
 */
public final class Task<TResult> {
    private final Object lock = new Object();
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private Exception exception;

    Task() {
    }

    /** Whether the task has completed, either way. */
    public boolean a() {
        synchronized (lock) {
            return complete;
        }
    }

    /** Whether the task has completed with a result. */
    public boolean b() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    /** The exception the task failed with, or null. */
    public Exception c() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<TResult> a(OnCompleteListener<TResult> listener) {
        synchronized (lock) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.a(this);
        return this;
    }

    /** Completes the task once; false when it was complete already. */
    boolean complete(Exception failure) {
        List<OnCompleteListener<TResult>> toCall;
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            exception = failure;
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : toCall) {
            listener.a(this);
        }
        return true;
    }
}
