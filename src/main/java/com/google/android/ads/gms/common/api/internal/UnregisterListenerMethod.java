package com.google.android.ads.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

/**
 * Unregisters a listener that a RegisterListenerMethod registered; the source is completed with
 * whether it was registered.
 */
public abstract class UnregisterListenerMethod<A extends Api.AnyClient, L> {
    protected abstract void a(A client, TaskCompletionSource<Boolean> source) throws RemoteException;
}
