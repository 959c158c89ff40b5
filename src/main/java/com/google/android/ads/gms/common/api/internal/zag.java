/*
 * Runs a TaskApiCall against a connection's client and completes the TaskCompletionSource b.
 * Status failures are turned into exceptions through the StatusExceptionMapper, and runtime
 * exceptions fail the source directly. Feature and flag queries delegate to the call.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.ads.gms.common.Feature;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Status;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

public final class zag<ResultT> extends zac {
    private TaskCompletionSource<ResultT> b;
    private TaskApiCall<Api.AnyClient, ResultT> a;
    private StatusExceptionMapper c;

    protected zag(TaskApiCall<Api.AnyClient, ResultT> call, TaskCompletionSource<ResultT> source, StatusExceptionMapper mapper) {
        super(0);
        this.a = call;
        this.b = source;
        this.c = mapper;
    }

    @Override
    public final void a(GoogleApiManager.zaa<?> connection) throws DeadObjectException {
        try {
            // DeadObjectException is caught before RemoteException because it is a subclass, and
            // rethrowing it keeps it from being converted. Other RemoteExceptions go through
            // zab.access$2800, and the result goes to the matching a overload.
            this.a.a(connection.b(), this.b);
        } catch (DeadObjectException e) {
            throw e;
        } catch (RemoteException e) {
            this.a(zab.access$2800(e));
        } catch (RuntimeException e) {
            this.a(e);
        }

    }

    @Override
    public final void a(Status status) {
        // The mapper turns the status into the exception that fails the source.
        this.b.b(this.c.a(status));
    }

    @Override
    public final void a(RuntimeException exception) {
        this.b.b(exception);
    }

    @Override
    public final void a(zaab pendingOperations, boolean someBoolean) {
        // The source and the flag go to pendingOperations, the same way zae passes its method.
        pendingOperations.a(this.b, someBoolean);
    }

    @Override
    public final Feature[] b(GoogleApiManager.zaa<?> connection) {
        return this.a.a();
    }

    @Override
    public final boolean c(GoogleApiManager.zaa<?> connection) {
        return this.a.b();
    }
}
