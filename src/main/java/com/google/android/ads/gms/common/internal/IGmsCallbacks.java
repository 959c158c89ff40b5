package com.google.android.ads.gms.common.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls a service makes back when a client connects: the service's binder and extras, or a
 * failure code.
 */
public interface IGmsCallbacks extends IInterface {
    void a(int code, IBinder iBinder, Bundle bundle) throws RemoteException;

    void a(int code, Bundle bundle) throws RemoteException;

    void a(int code, IBinder iBinder, zzb zzb) throws RemoteException;
}
