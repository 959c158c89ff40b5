/*
 * Callback contract for IOnCustomClickListener: a zzadx plus a String, in that order.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzaeh extends IInterface {
    void a(zzadx nativeCustomTemplateAd, String assetName) throws RemoteException;
}
