package com.google.android.ads.gms.internal.ads;

/**
 * Hears the ad response that an ad request got (through zzasl).
 */
public interface zzasa {
    void a(zzasm adResponse);
}
