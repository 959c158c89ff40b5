/*
 * Listener contract proxied by zzaev: one call takes no arguments, the other takes a String.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzaet extends IInterface {
    void a() throws RemoteException;

    void a(String str) throws RemoteException;
}
