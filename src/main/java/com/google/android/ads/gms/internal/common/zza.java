package com.google.android.ads.gms.internal.common;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.ads.gms.internal.ads.zzew;

/**
 * Base of the common service's client proxies: the proxy base zzew, with s() starting a request.
 */
public class zza extends zzew {
    protected zza(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }

    protected final Parcel s() {
        return z();
    }
}
