package com.google.android.ads.gms.internal.ads;

/**
 * A request failed for want of credentials.
 */
public class zza extends zzae {
    public zza(String message) {
        super(message);
    }
}
