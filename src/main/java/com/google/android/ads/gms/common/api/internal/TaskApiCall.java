package com.google.android.ads.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.ads.gms.common.Feature;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

/**
 * A call of an API run on its connected client that completes a task: a() the features it needs,
 * b() whether it may run on a client without them.
 */
public abstract class TaskApiCall<A extends Api.AnyClient, ResultT> {
    private final Feature[] features;
    private final boolean autoResolveMissingFeatures;

    protected TaskApiCall(Feature[] features, boolean autoResolveMissingFeatures) {
        this.features = features;
        this.autoResolveMissingFeatures = autoResolveMissingFeatures;
    }

    protected abstract void a(A client, TaskCompletionSource<ResultT> source) throws RemoteException;

    public final Feature[] a() {
        return features;
    }

    public boolean b() {
        return autoResolveMissingFeatures;
    }
}
