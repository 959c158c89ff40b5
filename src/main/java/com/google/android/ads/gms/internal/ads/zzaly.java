/*
 * Declares the binder calls of the mediated native ad mapper, each able to throw RemoteException
 * because binder may carry it to another process. Eighteen calls take no argument, seventeen of
 * them returning a value, among them a Bundle and three IObjectWrapper handles; three more calls
 * send IObjectWrapper handles the other way and return nothing.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

/**
 * The calls of IUnifiedNativeAdMapper, a mediated unified native ad; zzama is its proxy.
 */
public interface zzaly extends IInterface {
    String a() throws RemoteException;

    List b() throws RemoteException;

    String c() throws RemoteException;

    zzadb d() throws RemoteException;

    String e() throws RemoteException;

    String f() throws RemoteException;

    double g() throws RemoteException;

    String h() throws RemoteException;

    String i() throws RemoteException;

    zzyp j() throws RemoteException;

    zzacx k() throws RemoteException;

    IObjectWrapper l() throws RemoteException;

    IObjectWrapper m() throws RemoteException;

    IObjectWrapper n() throws RemoteException;

    Bundle o() throws RemoteException;

    boolean p() throws RemoteException;

    boolean q() throws RemoteException;

    void r() throws RemoteException;

    void a(IObjectWrapper iObjectWrapper) throws RemoteException;

    /**
     * Overloads a by arity: a caller passing one wrapper gets the first form and one passing three
     * gets this one.
     */
    void a(IObjectWrapper iObjectWrapper, IObjectWrapper objectWrapper2, IObjectWrapper objectWrapper3) throws RemoteException;

    void b(IObjectWrapper iObjectWrapper) throws RemoteException;
}
