/*
 * Callback contract for IOnContentAdLoadedListener, receiving one zzadt per call.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzaee extends IInterface {
    void a(zzadt nativeContentAd) throws RemoteException;
}
