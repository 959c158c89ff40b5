package com.google.android.ads.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.ads.gms.common.api.Status;

/**
 * A call waiting for an API's connection (GoogleApiManager.zaa): a(connection) runs it there,
 * a(status) or a(exception) fails it, a(pending, flag) registers it with the pending operations.
 */
public abstract class zab {
    private final int a;

    public zab(int type) {
        this.a = type;
    }

    public abstract void a(GoogleApiManager.zaa<?> connection) throws DeadObjectException;

    public abstract void a(Status status);

    public abstract void a(RuntimeException exception);

    public abstract void a(zaab pendingOperations, boolean someBoolean);

    /** The status a failed remote call ends with: its class and message, code 19 (remote failure). */
    static Status access$2800(RemoteException e) {
        return new Status(19, e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    }
}
