/*
 * Callback contract for IOnUnifiedNativeAdLoadedListener, receiving one zzaew per call.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzaeq extends IInterface {
    void a(zzaew unifiedNativeAd) throws RemoteException;
}
