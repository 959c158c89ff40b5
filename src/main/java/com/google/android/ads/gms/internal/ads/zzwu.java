package com.google.android.ads.gms.internal.ads;

/**
 * The ads engine's settings. No settings are served to this build, so each setting has its default.
 */
public final class zzwu {
    private static final zzwu SETTINGS = new zzwu();

    private zzwu() {
    }

    public static zzwu e() {
        return SETTINGS;
    }

    public <T> T a(zzaan<T> setting) {
        return setting.defaultValue;
    }
}
