package com.google.android.ads.gms.internal.ads;

import android.os.ParcelFileDescriptor;

/**
 * The cache service's callback for one request: completes the future with the answer's descriptor.
 */
final class ad extends zzafq {
    private final zzbcl<ParcelFileDescriptor> a;

    ad(zzbcl<ParcelFileDescriptor> answer) {
        this.a = answer;
    }

    @Override
    public final void a(ParcelFileDescriptor descriptor) {
        a.set(descriptor);
    }
}
