package com.google.android.ads.gms.internal.ads;

/**
 * What the wire-format messages share.
 */
public final class zzbux {
    /** Lock for the messages' lazily made shared arrays. */
    public static final Object b = new Object();

    private zzbux() {
    }
}
