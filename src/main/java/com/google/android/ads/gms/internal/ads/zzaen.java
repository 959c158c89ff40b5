/*
 * Callback contract for IOnPublisherAdViewLoadedListener, receiving a zzxl together with an
 * IObjectWrapper in one call.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public interface zzaen extends IInterface {
    void a(zzxl adManager, IObjectWrapper wrapper) throws RemoteException;
}
