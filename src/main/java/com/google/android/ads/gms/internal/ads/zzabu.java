package com.google.android.ads.gms.internal.ads;

/**
 * Holds the ads engine's current video view (n) while a native ad shows it; o releases the view
 * and clears it.
 */
final class zzabu {
    /** The video view shown now, or null. */
    zzabv n;

    static zzabv access$2900(zzabu owner, zzabv view) {
        owner.n = view;
        return view;
    }
}
