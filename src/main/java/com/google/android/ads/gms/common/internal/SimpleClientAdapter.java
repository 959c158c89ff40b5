package com.google.android.ads.gms.common.internal;

import android.os.IBinder;

import com.google.android.ads.gms.common.api.Api;

/**
 * Adapts a plain client of an API to the connection's client; z() is the client that the API's
 * calls run on.
 */
public abstract class SimpleClientAdapter<T extends Api.AnyClient> implements Api.Client {
    private final T client;

    protected SimpleClientAdapter(T client) {
        this.client = client;
    }

    public final T z() {
        return client;
    }

    @Override
    public IBinder h() {
        return null;
    }
}
