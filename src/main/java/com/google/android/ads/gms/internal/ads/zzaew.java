/*
 * Remote interface for IUnifiedNativeAd that zzaex dispatches: getters returning strings, a
 * double, booleans, lists, a Bundle and objects, plus Bundle-taking actions, listener setters and
 * argument-free commands, each tied to one transaction code.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface zzaew extends IInterface {
    /**
     * w() is code 27 and v() below is code 13; both take no arguments and return nothing.
     */
    void w() throws RemoteException;

    void v() throws RemoteException;

    IObjectWrapper r() throws RemoteException;

    String l() throws RemoteException;

    String i() throws RemoteException;

    String k() throws RemoteException;

    String e() throws RemoteException;

    zzadb j() throws RemoteException;

    /**
     * g() is code 23 and f() is code 3; both replies are written with Parcel.writeList.
     */
    List g() throws RemoteException;

    List f() throws RemoteException;

    zzacx u() throws RemoteException;

    IObjectWrapper q() throws RemoteException;

    String s() throws RemoteException;

    double m() throws RemoteException;

    String n() throws RemoteException;

    String o() throws RemoteException;

    zzyp p() throws RemoteException;

    Bundle t() throws RemoteException;

    boolean h() throws RemoteException;

    /**
     * Codes 16, 17 and 15 in turn: each reads one Bundle, and only b returns a value.
     */
    boolean b(Bundle bundle) throws RemoteException;

    void c(Bundle bundle) throws RemoteException;

    void a(Bundle bundle) throws RemoteException;

    void a(zzyh listener) throws RemoteException;

    /**
     * Code 21; the listener is null when the caller sends a null binder.
     */
    void a(zzaet listener) throws RemoteException;

    void a(zzyl listener) throws RemoteException;

    /**
     * y() is code 22 and x() is code 28.
     */
    void y() throws RemoteException;

    void x() throws RemoteException;
}
