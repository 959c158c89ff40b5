/*
 * Callback contract for IOnCustomTemplateAdLoadedListener, receiving one zzadx per call.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzaek extends IInterface {
    void a(zzadx nativeCustomTemplateAd) throws RemoteException;
}
