/*
 * Runs a subclass's call on an API connection and turns each failure into a failed task instead of
 * letting it escape; only a dead remote object also propagates.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.ads.gms.common.api.ApiException;
import com.google.android.ads.gms.common.api.Status;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

/**
 * A call that completes a task (a): d(connection) runs it; a failure fails the task.
 */
abstract class ai<T> extends zac {
    protected final TaskCompletionSource<T> a;

    public ai(int type, TaskCompletionSource<T> source) {
        super(type);
        this.a = source;
    }

    public abstract void d(GoogleApiManager.zaa<?> connection) throws RemoteException;

    @Override
    public final void a(GoogleApiManager.zaa<?> connection) throws DeadObjectException {
        try {
            d(connection);
        } catch (DeadObjectException e) {
            // The task fails first, then the exception is rethrown so the caller knows the
            // client's process is gone.
            a(access$2800(e));
            throw e;
        } catch (RemoteException e) {
            a(access$2800(e));
        } catch (RuntimeException e) {
            // A runtime error fails the task and is not rethrown.
            a(e);
        }
    }

    @Override
    public void a(Status status) {
        a.b(new ApiException(status));
    }

    @Override
    public void a(RuntimeException exception) {
        a.b(exception);
    }
}
