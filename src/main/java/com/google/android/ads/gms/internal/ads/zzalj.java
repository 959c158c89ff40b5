/*
 * Declares what a mediation adapter answers over binder. Several overloads of a take a wrapped
 * context, a zzwb request and often a zzalm listener. The getters hand back mapped ads, bundles, a
 * zzadx, a zzyp and a zzaly. Every call can throw RemoteException.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

/**
 * The calls of IMediationAdapter, the adapter that loads ads from another network; zzall is its
 * proxy.
 */
public interface zzalj extends IInterface {
    /**
     * Among the overloads of a, only this one and the one that also takes parameters and adUrl
     * carry a zzwf size.
     */
    void a(IObjectWrapper context, zzwf adSize, zzwb request, String appId, zzalm listener) throws RemoteException;

    IObjectWrapper a() throws RemoteException;

    void a(IObjectWrapper context, zzwb request, String adUrl, zzalm listener) throws RemoteException;

    void b() throws RemoteException;

    void c() throws RemoteException;

    void a(IObjectWrapper context, zzwf size, zzwb request, String parameters, String adUrl, zzalm listener) throws RemoteException;

    void a(IObjectWrapper context, zzwb request, String parameters, String adUrl, zzalm listener) throws RemoteException;

    void d() throws RemoteException;

    void e() throws RemoteException;

    /**
     * This overload takes a zzavz in place of a listener.
     */
    void a(IObjectWrapper context, zzwb request, String parameters, zzavz extras, String adUrl) throws RemoteException;

    void a(zzwb request, String appId) throws RemoteException;

    void f() throws RemoteException;

    boolean g() throws RemoteException;

    /**
     * This is the only overload with a zzacp and a list of format strings. The code here reads no
     * fields of zzacp, so only its header travels.
     */
    void a(IObjectWrapper context, zzwb request, String parameters, String adUrl, zzalm listener, zzacp options, List<String> formats) throws RemoteException;

    zzals h() throws RemoteException;

    zzalv i() throws RemoteException;

    Bundle j() throws RemoteException;

    Bundle k() throws RemoteException;

    Bundle l() throws RemoteException;

    void a(zzwb request, String parameters, String appId) throws RemoteException;

    void a(IObjectWrapper context) throws RemoteException;

    boolean m() throws RemoteException;

    void a(IObjectWrapper context, zzavz types, List<String> appId) throws RemoteException;

    zzadx n() throws RemoteException;

    void a(boolean immersiveMode) throws RemoteException;

    zzyp o() throws RemoteException;

    zzaly p() throws RemoteException;
}
