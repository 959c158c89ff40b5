package com.google.android.ads.gms.common.api.internal;

/**
 * Posted by zace to handle the sign-in service's answer on its handler's thread.
 */
final class ac implements Runnable {
    private final zace a;
    private final com.google.android.ads.gms.signin.internal.zaj b;

    ac(zace coordinator, com.google.android.ads.gms.signin.internal.zaj response) {
        this.a = coordinator;
        this.b = response;
    }

    @Override
    public final void run() {
        zace.access$2900(a, b);
    }
}
