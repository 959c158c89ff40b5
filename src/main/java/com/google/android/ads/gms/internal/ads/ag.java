package com.google.android.ads.gms.internal.ads;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.GoogleApiClient;

/**
 * Fails zzaft's wait for the cache service when the connection cannot be made.
 */
final class ag implements GoogleApiClient.OnConnectionFailedListener {
    private final zzaft a;
    private final zzbcl<zzafk> b;

    ag(zzaft owner, zzbcl<zzafk> connector) {
        this.a = owner;
        this.b = connector;
    }

    @Override
    public final void a(ConnectionResult result) {
        b.setException(new RuntimeException("The HTTP assets cache service could not be connected"));
    }
}
