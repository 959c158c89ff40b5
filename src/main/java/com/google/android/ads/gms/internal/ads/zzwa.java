/*
 * Forwards a() to the wrapped AdMetadataListener; a null listener turns every call into a no-op
 * instead of throwing.
 */
package com.google.android.ads.gms.internal.ads;

import com.google.android.ads.gms.ads.reward.AdMetadataListener;

@zzark
public final class zzwa extends zzxr {
    private final AdMetadataListener a;

    public zzwa(AdMetadataListener listener) {
        this.a = listener;
    }

    @Override
    public final void a() {
        if (this.a != null) {
            this.a.a();
        }

    }
}
