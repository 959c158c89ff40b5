/*
 * A GmsClient subclass for the location manager service. It supplies the base class with the start
 * action, the service descriptor, the minimum APK version and the extras for the service request.
 * It also turns the binder it receives into a typed zzao interface. The descriptor that
 * createServiceInterface looks up is the same string that getServiceDescriptor returns.
 */
package com.google.android.ads.gms.internal.location;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.ads.gms.common.api.GoogleApiClient;
import com.google.android.ads.gms.common.internal.ClientSettings;
import com.google.android.ads.gms.common.internal.GmsClient;

public class zzk extends GmsClient {
    /**
     * Client name, read only when building the service request extras.
     */
    private final String f;
    protected final zzbj<zzao> e = new h(this);

    public zzk(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener, String clientName, ClientSettings clientSettings) {
        super(context, looper, 23, clientSettings, connectionCallbacks, connectionFailedListener);
        this.f = clientName;
    }

    @Override
    protected IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields a null interface rather than a proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.ads.gms.location.internal.IGoogleLocationManagerService");
        // An in-process object that already implements zzao is returned as it is; any other binder
        // is wrapped in a zzap.
        return queryLocalInterface instanceof zzao ? (zzao) queryLocalInterface : new zzap(iBinder);
    }

    @Override
    public int getMinApkVersion() {
        return 11925000;
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.ads.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    protected Bundle getGetServiceRequestExtraArgs() {
        Bundle bundle = new Bundle();
        bundle.putString("client_name", this.f);
        return bundle;
    }
}
