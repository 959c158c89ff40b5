/*
 * Connects to the Common service by way of GmsClient. It supplies the start action and the service
 * descriptor, and turns a received IBinder into a CommonServiceInterface. A binder that is local
 * to the process and already implements that interface is returned as is; any other binder is
 * wrapped in a CommonServiceProxy.
 */
package com.google.android.ads.gms.common.internal.service;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.ads.gms.common.api.GoogleApiClient;
import com.google.android.ads.gms.common.internal.ClientSettings;
import com.google.android.ads.gms.common.internal.GmsClient;

/**
 * Binder-backed client for the Common service. The descriptor string must stay identical in
 * createServiceInterface(IBinder), getServiceDescriptor() and CommonServiceProxy.
 */
public final class CommonServiceClient extends GmsClient {
    public CommonServiceClient(Context context, Looper looper, ClientSettings clientSettings, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 39, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder gives a null interface rather than a proxy around nothing.
        if (iBinder == null) {
            return null;
        }
        // queryLocalInterface returns an object only for a binder in this process that is
        // registered under this descriptor. For a remote binder it returns null, the instanceof
        // check fails, and a proxy is built.
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.ads.gms.common.internal.service.ICommonService");
        return (iInterface instanceof CommonServiceInterface) ? (CommonServiceInterface) iInterface
                : new CommonServiceProxy(iBinder);
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.ads.gms.common.service.START";
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.ads.gms.common.internal.service.ICommonService";
    }
}
