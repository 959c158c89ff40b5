package com.google.android.ads.gms.common.api;

/**
 * Hears a call's result: b(result) when it succeeded, a(status) when it failed.
 */
public abstract class ResultCallbacks<R extends Result> implements ResultCallback<R> {
    public abstract void b(R result);

    public abstract void a(Status status);

    @Override
    public final void a(R result) {
        Status status = result.a();
        if (status.d()) {
            b(result);
        } else {
            a(status);
        }
    }
}
