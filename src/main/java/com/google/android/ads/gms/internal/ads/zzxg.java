/*
 * Interface for the IAdLoaderBuilder binder. a() hands back a zzxd loader, and every other method
 * passes in one configuration object or listener; zzaen is paired with a zzwf, and zzaek and zzaeh
 * are paired with a string.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.ads.formats.PublisherAdViewOptions;

public interface zzxg extends IInterface {
    /**
     * zzxi rebuilds this result from a strong binder, so it is null when the remote side returned
     * none.
     */
    zzxd a() throws RemoteException;

    void a(zzxa adListener) throws RemoteException;

    void a(zzxz correlationIdProvider) throws RemoteException;

    void a(zzacp nativeAdOptionsParcel) throws RemoteException;

    void a(zzaee contentAdLoadedListener) throws RemoteException;

    void a(zzaeb nativeAdLoadListener) throws RemoteException;

    void a(String str, zzaek customTemplateAdLoadedListener, zzaeh customClickListener) throws RemoteException;

    void a(zzagf instreamAdLoadCallback) throws RemoteException;

    void a(zzaeq unifiedNativeAdLoadedListener) throws RemoteException;

    void a(zzaen publisherAdViewLoadedListener, zzwf adSizeParcel) throws RemoteException;

    void a(PublisherAdViewOptions publisherAdViewOptions) throws RemoteException;

    void a(zzafz contentInfoParcel) throws RemoteException;
}
