/*
 * Interface for the IAdLoader binder: two string getters, a boolean getter, and two calls that
 * take a zzwb request, one of them with an extra int.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzxd extends IInterface {
    String a() throws RemoteException;

    String b() throws RemoteException;

    boolean c() throws RemoteException;

    void a(zzwb adRequestParcel) throws RemoteException;

    void a(zzwb adRequestParcel, int i) throws RemoteException;
}
