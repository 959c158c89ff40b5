package com.google.android.ads.gms.signin.internal;

/**
 * Hears the sign-in service's answer (zaj) to a request for the signed-in account.
 */
public abstract class zac {
    public abstract void a(zaj response);
}
