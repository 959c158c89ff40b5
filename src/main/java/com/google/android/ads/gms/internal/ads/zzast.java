package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Hears the ad service's answer to an ad request.
 */
public interface zzast extends IInterface {
    void a(zzasm adResponse) throws RemoteException;
}
