/*
 * Interface for the IAdManager binder, served by zzxm.dispatchTransaction. It mixes calls with no
 * arguments, getters that return strings, booleans, a Bundle, a zzwf, a wrapper or listener
 * objects, and setters that each take one listener, parcelable, string or flag.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public interface zzxl extends IInterface {
    /**
     * p() is served by code 6; j() is served by code 2 and o() by code 5.
     */
    void p() throws RemoteException;

    void j() throws RemoteException;

    String a() throws RemoteException;

    zzxa F() throws RemoteException;

    IObjectWrapper k() throws RemoteException;

    Bundle q() throws RemoteException;

    zzwf l() throws RemoteException;

    zzxt E() throws RemoteException;

    String D() throws RemoteException;

    zzyp t() throws RemoteException;

    String aJ_() throws RemoteException;

    boolean m() throws RemoteException;

    boolean s() throws RemoteException;

    /**
     * Served by code 4, which reads a zzwb and writes the returned boolean into the reply.
     */
    boolean b(zzwb adRequestParcel) throws RemoteException;

    void H() throws RemoteException;

    void r() throws RemoteException;

    void n() throws RemoteException;

    void a(zzwx adClickListener) throws RemoteException;

    void a(zzxa adListener) throws RemoteException;

    void a(zzxq adMetadataListener) throws RemoteException;

    void a(zzwf adSizeParcel) throws RemoteException;

    void a(String str) throws RemoteException;

    void a(zzxt appEventListener) throws RemoteException;

    void a(zzxz correlationIdProvider) throws RemoteException;

    /**
     * c(boolean) is served by code 34 and b(boolean) by code 22; both read their flag with
     * zzey.a(parcel).
     */
    void c(boolean enabled) throws RemoteException;

    void a(zzabg inAppPurchaseListener) throws RemoteException;

    void b(boolean enabled) throws RemoteException;

    void a(zzavb playStorePurchaseListener) throws RemoteException;

    void a(zzyv adWebViewParcel) throws RemoteException;

    void a(zzapc rewardedVideoAdWrapper, String str) throws RemoteException;

    void a(zzaow rewardedVideoAdListener) throws RemoteException;

    void a(zzzw safeBrowsingConfigParcel) throws RemoteException;

    void b(String str) throws RemoteException;

    void o() throws RemoteException;
}
