/*
 * Wraps an ApiMethodImpl as a zab task. Running it hands the connection's client to the method,
 * and each failure path ends with a Status given to the method. A runtime exception becomes Status
 * code 10 with the text "SimpleName: message", so an IllegalStateException with message x gives
 * "IllegalStateException: x".
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.DeadObjectException;

import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.api.Status;

public final class zae<A extends BaseImplementation.ApiMethodImpl<? extends Result, Api.AnyClient>> extends zab {
    private final A a;

    public zae(int pendingTaskType, A method) {
        super(pendingTaskType);
        this.a = method;
    }

    @Override
    public final void a(GoogleApiManager.zaa<?> connection) throws DeadObjectException {
        // Only RuntimeException is caught here; a DeadObjectException from the method propagates
        // to the caller, as declared.
        try {
            this.a.a(connection.b());
        } catch (RuntimeException e) {
            this.a(e);
        }

    }

    @Override
    public final void a(Status status) {
        this.a.a(status);
    }

    @Override
    public final void a(RuntimeException exception) {
        String simpleName = exception.getClass().getSimpleName();
        String localizedMessage = exception.getLocalizedMessage();
        Status status = new Status(10, simpleName + ": " + localizedMessage);
        this.a.a(status);
    }

    @Override
    public final void a(zaab pendingOperations, boolean someBoolean) {
        // The method and the flag are passed on to pendingOperations.
        pendingOperations.a(this.a, someBoolean);
    }
}
