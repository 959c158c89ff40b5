package com.google.android.ads.gms.common.api.internal;

/**
 * A part of a client's connection that hears the connection's callbacks; zabe gives each its
 * callbacks when it is made.
 */
public final class zaq {
    private zar a;

    public final void a(zar callbacks) {
        this.a = callbacks;
    }
}
