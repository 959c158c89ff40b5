package com.google.android.ads.gms.internal.base;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.ads.gms.internal.ads.zzew;

/**
 * Base of the sign-in and service client proxies: the proxy base zzew, with a() starting a request.
 */
public class zaa extends zzew {
    protected zaa(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }

    protected final Parcel a() {
        return z();
    }
}
