package com.google.android.ads.gms.internal.ads;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.ads.gms.common.api.GoogleApiClient;
import com.google.android.ads.gms.common.internal.BaseGmsClient;

/**
 * The connection to the services package's HTTP assets cache service (zzaft's): p() connects,
 * a() disconnects; the callbacks hear how it goes on the looper given.
 */
@zzark
public final class zzafk extends BaseGmsClient<zzafr> {
    static final String START_ACTION = "com.google.android.ads.gms.ads.service.HTTP";
    static final String DESCRIPTOR = "com.google.android.ads.gms.ads.internal.httpcache.IHttpAssetsCacheService";

    zzafk(Context context, Looper looper,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, connectionCallbacks, connectionFailedListener);
    }

    @Override
    protected zzafr createServiceInterface(IBinder binder) {
        return new zzafs(binder);
    }

    @Override
    protected String getStartServiceAction() {
        return START_ACTION;
    }

    @Override
    protected String getServiceDescriptor() {
        return DESCRIPTOR;
    }

    final void p() {
        connect();
    }
}
