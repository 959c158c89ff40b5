package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.ConnectionResult;

/**
 * Posted by zace when there are no scopes to sign in for: the sign-in cannot be asked, so its
 * callbacks hear SIGN_IN_REQUIRED (4).
 */
final class ab implements Runnable {
    private final zace a;

    ab(zace coordinator) {
        this.a = coordinator;
    }

    @Override
    public final void run() {
        a.h.b(new ConnectionResult(4));
    }
}
