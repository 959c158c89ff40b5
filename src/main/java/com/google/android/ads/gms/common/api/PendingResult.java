package com.google.android.ads.gms.common.api;

/**
 * A call of an API whose result is still to come: a() cancels it, b() tells whether it was
 * cancelled, a(ResultCallback) and a(StatusListener) hear its result or status, c() is its id.
 */
public abstract class PendingResult<R extends Result> {
    public abstract void a();

    public abstract boolean b();

    public abstract void a(ResultCallback<? super R> callback);

    public abstract void a(StatusListener listener);

    public abstract Integer c();

    /** Hears the status a pending call ends with. */
    public interface StatusListener {
        /** Hears the status the result completed with. */
        void a(Status status);
    }
}
