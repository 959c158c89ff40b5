/*
 * Contract for a native content ad mapper reached over binder; zzall.i() returns either a local
 * implementation or a zzalx proxy. It mirrors zzals in shape, but the same letters name different
 * methods: f() here returns a String and g() returns nothing, unlike zzals.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface zzalv extends IInterface {
    String a() throws RemoteException;

    void a(IObjectWrapper wrapper) throws RemoteException;

    void a(IObjectWrapper view, IObjectWrapper clickedViews, IObjectWrapper impressionOnlyViews) throws RemoteException;

    List b() throws RemoteException;

    void b(IObjectWrapper wrapper) throws RemoteException;

    String c() throws RemoteException;

    void c(IObjectWrapper wrapper) throws RemoteException;

    zzadb d() throws RemoteException;

    String e() throws RemoteException;

    String f() throws RemoteException;

    void g() throws RemoteException;

    boolean h() throws RemoteException;

    boolean i() throws RemoteException;

    Bundle j() throws RemoteException;

    IObjectWrapper k() throws RemoteException;

    zzyp l() throws RemoteException;

    zzacx m() throws RemoteException;

    IObjectWrapper n() throws RemoteException;

    IObjectWrapper o() throws RemoteException;
}
