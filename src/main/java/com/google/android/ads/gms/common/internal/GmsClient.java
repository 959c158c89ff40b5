package com.google.android.ads.gms.common.internal;

import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.ads.gms.common.api.GoogleApiClient;

/**
 * A BaseGmsClient made by an API's client builder: with the id of its service in the services
 * package and the client settings. The service is found by its start action, so the id only names
 * it; the clients here read no setting.
 */
public abstract class GmsClient<T extends IInterface> extends BaseGmsClient<T> {
    protected GmsClient(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, connectionCallbacks, connectionFailedListener);
    }
}
