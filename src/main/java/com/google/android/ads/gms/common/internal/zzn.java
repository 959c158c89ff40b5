/*
 * Abstract zzm stub whose constructor passes a null descriptor to zzb.
 */
package com.google.android.ads.gms.common.internal;

public abstract class zzn
extends com.google.android.ads.gms.internal.common.zzb
implements zzm {
    protected zzn() {
        super(null);
    }
}
