package com.google.android.ads.gms.internal.ads;

/**
 * The network that performs the ads engine's HTTP requests: a(request) answers with the response,
 * null when there is none.
 */
public interface zzm {
    zzp a(zzr<?> request) throws zzae;
}
