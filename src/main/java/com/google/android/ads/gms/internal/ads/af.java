package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;

import com.google.android.ads.gms.common.api.GoogleApiClient;

/**
 * Hands zzaft's cache service connection on once it is connected; a lost connection fails it.
 */
final class af implements GoogleApiClient.ConnectionCallbacks {
    private final zzaft a;
    private final zzbcl<zzafk> b;

    af(zzaft owner, zzbcl<zzafk> connector) {
        this.a = owner;
        this.b = connector;
    }

    @Override
    public final void a(Bundle connectionHint) {
        b.set(a.a);
    }

    @Override
    public final void a(int cause) {
        b.setException(new RuntimeException("The HTTP assets cache service was suspended: " + cause));
    }
}
