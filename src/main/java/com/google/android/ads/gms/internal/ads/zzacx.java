package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The calls of IAttributionInfo (an ad's AdChoices text and images); zzacz is its proxy, zzacy its
 * stub.
 */
public interface zzacx extends IInterface {
    String a() throws RemoteException;

    List<zzadb> b() throws RemoteException;
}
