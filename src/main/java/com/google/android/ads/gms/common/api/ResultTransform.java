package com.google.android.ads.gms.common.api;

/**
 * Turns a call's result into the next call: a(result) when it succeeded; a(status) gives the
 * status that the next result fails with when it failed.
 */
public abstract class ResultTransform<R extends Result, S extends Result> {
    public abstract PendingResult<S> a(R result);

    public Status a(Status status) {
        return status;
    }
}
