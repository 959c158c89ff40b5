package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls of IAdListener, which hears an ad's events; zzxc is its proxy, zzxb its stub.
 */
public interface zzxa extends IInterface {
    void a() throws RemoteException;

    void a(int i) throws RemoteException;

    void b() throws RemoteException;

    void c() throws RemoteException;

    void d() throws RemoteException;

    void f() throws RemoteException;

    void e() throws RemoteException;
}
