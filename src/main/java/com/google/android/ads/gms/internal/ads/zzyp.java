/*
 * zzyq maps codes 1 to 12 onto these methods in declaration order; a(zzys) takes a callbacks
 * object and g() returns one.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls of IVideoController.
 */
public interface zzyp extends IInterface {
    void a() throws RemoteException;

    void b() throws RemoteException;

    /**
     * Code 3; its boolean arrives as the only argument.
     */
    void a(boolean value) throws RemoteException;

    boolean c() throws RemoteException;

    int d() throws RemoteException;

    float e() throws RemoteException;

    float f() throws RemoteException;

    void a(zzys lifecycleCallbacks) throws RemoteException;

    zzys g() throws RemoteException;

    float h() throws RemoteException;

    boolean i() throws RemoteException;

    boolean j() throws RemoteException;
}
