package com.google.android.ads.gms.internal.location;

import android.os.DeadObjectException;

/**
 * Hands the location client's service to its callers once the client is connected.
 */
final class h implements zzbj<zzao> {
    private final zzk client;

    h(zzk client) {
        this.client = client;
    }

    @Override
    public final zzao a() throws DeadObjectException {
        return (zzao) client.getService();
    }

    @Override
    public final void b() {
        client.checkConnected();
    }
}
