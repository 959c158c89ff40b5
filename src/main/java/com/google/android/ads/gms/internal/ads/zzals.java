/*
 * Declares what a mediated app install ad answers over binder. Strings, a list, a zzadb, a double
 * and a bundle are read out, and views are passed in as IObjectWrapper. A zzyp, a zzacx and three
 * wrappers are handed back.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

/**
 * The calls of INativeAppInstallAdMapper, a mediated app install ad; zzalu is its proxy, zzalt its
 * stub.
 */
public interface zzals extends IInterface {
    String a() throws RemoteException;

    List b() throws RemoteException;

    String c() throws RemoteException;

    zzadb d() throws RemoteException;

    String e() throws RemoteException;

    double f() throws RemoteException;

    String g() throws RemoteException;

    String h() throws RemoteException;

    void i() throws RemoteException;

    void a(IObjectWrapper wrapper) throws RemoteException;

    void b(IObjectWrapper wrapper) throws RemoteException;

    boolean j() throws RemoteException;

    boolean k() throws RemoteException;

    Bundle l() throws RemoteException;

    void c(IObjectWrapper view) throws RemoteException;

    zzyp m() throws RemoteException;

    IObjectWrapper n() throws RemoteException;

    zzacx o() throws RemoteException;

    IObjectWrapper p() throws RemoteException;

    IObjectWrapper q() throws RemoteException;

    /**
     * The three wrappers go in the order view, clickedViews, impressionOnlyViews, and zzalx's call
     * of the same shape writes them in that order too.
     */
    void a(IObjectWrapper view, IObjectWrapper clickedViews, IObjectWrapper impressionOnlyViews) throws RemoteException;
}
