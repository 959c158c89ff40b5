/*
 * zzm implementation on zza, built with a null binder and a null descriptor.
 */
package com.google.android.ads.gms.common.internal;

import com.google.android.ads.gms.internal.common.zza;

public final class zzo
extends zza
implements zzm {
    protected zzo() {
        super(null, null);
    }
}
