package com.google.android.ads.gms.internal.ads;

/**
 * Disconnects zzaft from the cache service once its call is done.
 */
final class ae implements Runnable {
    private final zzaft a;

    ae(zzaft owner) {
        this.a = owner;
    }

    @Override
    public final void run() {
        a.a();
    }
}
