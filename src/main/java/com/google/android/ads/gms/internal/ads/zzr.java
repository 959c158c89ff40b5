package com.google.android.ads.gms.internal.ads;

import java.util.Map;

/**
 * An HTTP request of the ads network stack: b() its headers, e() its address.
 */
public abstract class zzr<T> {
    /** The request's headers; zza when they need credentials that cannot be had. */
    public abstract Map<String, String> b() throws zza;

    public abstract String e();
}
