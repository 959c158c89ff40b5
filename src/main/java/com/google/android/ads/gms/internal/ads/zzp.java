package com.google.android.ads.gms.internal.ads;

/**
 * The network answer that a failed request (zzae) may carry.
 */
public final class zzp {
}
