/*
 * The builder that Common registers in its Api; its a method creates a CommonServiceClient.
 */
package com.google.android.ads.gms.common.internal.service;

import android.content.Context;
import android.os.Looper;

import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.GoogleApiClient;
import com.google.android.ads.gms.common.internal.ClientSettings;

final class CommonClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client a(Context context, Looper looper, ClientSettings clientSettings,
            Object apiOptions, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // apiOptions is not forwarded. Common declares its Api with NoOptions, and the client gets
        // only the context, looper, settings and the two listeners.
        return new CommonServiceClient(context, looper, clientSettings, connectionCallbacks,
                connectionFailedListener);
    }
}
