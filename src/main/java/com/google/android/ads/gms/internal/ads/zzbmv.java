package com.google.android.ads.gms.internal.ads;

/**
 * Holds a message type of the ads engine. The code here only names zzb, as the type of a zzbrh.
 */
public final class zzbmv {
    private zzbmv() {
    }

    public static final class zzb {
    }
}
