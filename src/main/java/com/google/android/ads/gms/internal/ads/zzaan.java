package com.google.android.ads.gms.internal.ads;

/**
 * A setting of the ads engine with its default value; zzwu answers its value.
 */
public final class zzaan<T> {
    /** How long the HTTP assets cache client waits for the cache service, in milliseconds. */
    public static final zzaan<Integer> cf = new zzaan<>(1000);

    final T defaultValue;

    private zzaan(T defaultValue) {
        this.defaultValue = defaultValue;
    }
}
