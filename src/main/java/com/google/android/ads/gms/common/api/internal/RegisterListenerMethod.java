package com.google.android.ads.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.ads.gms.common.Feature;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

/**
 * Registers a listener with an API's connected client: a(client, source) registers it and
 * completes the source; a() is the listener's key (null for none), c() the features the call
 * needs, d() whether it may run on a client without them.
 */
public abstract class RegisterListenerMethod<A extends Api.AnyClient, L> {
    private final Object key;
    private final Feature[] features;
    private final boolean autoResolveMissingFeatures;

    protected RegisterListenerMethod(Object key, Feature[] features, boolean autoResolveMissingFeatures) {
        this.key = key;
        this.features = features;
        this.autoResolveMissingFeatures = autoResolveMissingFeatures;
    }

    protected abstract void a(A client, TaskCompletionSource<Void> source) throws RemoteException;

    public Object a() {
        return key;
    }

    public Feature[] c() {
        return features;
    }

    public final boolean d() {
        return autoResolveMissingFeatures;
    }
}
