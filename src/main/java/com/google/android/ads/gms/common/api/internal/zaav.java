/*
 * Is the state zabe holds with nothing connected: calls are refused with an IllegalStateException
 * rather than queued, client reports change nothing, and c() hands control back to zabe.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.Bundle;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Result;

/**
 * zabe's disconnected state: entering it disconnects every client; c() starts connecting.
 */
final class zaav implements zabd {
    private final zabe a;

    zaav(zabe stateManager) {
        this.a = stateManager;
    }

    @Override
    public final void a() {
        for (Api.Client client : a.a.values()) {
            client.a();
        }
    }

    @Override
    public final <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T a(T call) {
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    @Override
    public final boolean b() {
        // Returns true with no other work, the same value zaak.b() returns.
        return true;
    }

    @Override
    public final void c() {
        a.c();
    }

    @Override
    public final void a(Bundle connectionHint) {
    }

    /**
     * Unlike zaak, which counts these reports toward its stage, this state ignores them.
     */
    @Override
    public final void a(ConnectionResult result, Api<?> api, boolean optional) {
    }

    @Override
    public final void a(int cause) {
    }
}
