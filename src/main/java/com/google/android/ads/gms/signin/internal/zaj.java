package com.google.android.ads.gms.signin.internal;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.internal.ResolveAccountResponse;

/**
 * The sign-in service's answer: a() whether sign-in succeeded, b() the account it resolved.
 */
public final class zaj {
    private final ConnectionResult a;
    private final ResolveAccountResponse b;

    public zaj(ConnectionResult result, ResolveAccountResponse resolveAccountResponse) {
        this.a = result;
        this.b = resolveAccountResponse;
    }

    public final ConnectionResult a() {
        return a;
    }

    public final ResolveAccountResponse b() {
        return b;
    }
}
