package com.google.android.ads.gms.internal.ads;

import android.os.ParcelFileDescriptor;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Sends zzaft's request to the connected cache service; the future gets the answer's descriptor
 * when the service calls back (ad).
 */
final class ac implements AsyncFunction<zzafk, ParcelFileDescriptor> {
    private final zzaft a;
    private final zzafl b;

    ac(zzaft owner, zzafl request) {
        this.a = owner;
        this.b = request;
    }

    @Override
    public final ListenableFuture<ParcelFileDescriptor> apply(zzafk connection) throws Exception {
        zzbcl<ParcelFileDescriptor> answer = new zzbcl<>();
        connection.getService().a(b, new ad(answer));
        return answer;
    }
}
