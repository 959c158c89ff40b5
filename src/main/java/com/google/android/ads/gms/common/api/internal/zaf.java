/*
 * Task that runs a register-listener method against a connection's client, together with the
 * inherited completion source a. When the method's a() is non-null, a zabw holding the register
 * and unregister pair is stored under that key in the connection's c() map. The feature-list and
 * flag queries delegate to the register method.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.ads.gms.common.Feature;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

public final class zaf extends ai<Void> {
    private RegisterListenerMethod<Api.AnyClient, ?> b;
    private UnregisterListenerMethod<Api.AnyClient, ?> c;

    protected zaf(zabw listener, TaskCompletionSource<Void> source) {
        super(0, source);
        this.b = listener.a;
        this.c = listener.b;
    }

    @Override
    public final void d(GoogleApiManager.zaa<?> connection) throws RemoteException {
        this.b.a(connection.b(), this.a);
        if (this.b.a() != null) {
            connection.c().put(this.b.a(), new zabw(this.b, this.c));
        }
    }

    /**
     * Nothing is passed to pendingOperations for this task.
     */
    @Override
    public final void a(zaab pendingOperations, boolean someBoolean) {
    }

    @Override
    public final Feature[] b(GoogleApiManager.zaa<?> connection) {
        return this.b.c();
    }

    @Override
    public final boolean c(GoogleApiManager.zaa<?> connection) {
        return this.b.d();
    }
}
