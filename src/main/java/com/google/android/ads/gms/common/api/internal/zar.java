package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.GoogleApiClient;

/**
 * The connection callbacks of a client's state manager, with the failure of one API's client
 * (a(result, api, optional)).
 */
public interface zar extends GoogleApiClient.ConnectionCallbacks {
    void a(ConnectionResult result, Api<?> api, boolean optional);
}
