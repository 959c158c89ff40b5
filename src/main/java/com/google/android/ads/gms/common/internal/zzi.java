/*
 * Binder interface with two remote calls, one returning an IObjectWrapper and one returning an
 * int.
 */
package com.google.android.ads.gms.common.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public interface zzi
extends IInterface {
    public IObjectWrapper a() throws RemoteException;

    public int b() throws RemoteException;
}
