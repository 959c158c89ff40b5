/*
 * Declares the calls that a mediation adapter makes back to its listener. Most take no arguments.
 * The overloads of a differ by their parameter types: an int, a zzalp, two strings, a zzadx with a
 * string, one string, or a zzawd. Every call can throw RemoteException.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls of IMediationAdapterListener, which hears a mediation adapter's ad events; zzalo is
 * its proxy.
 */
public interface zzalm extends IInterface {
    void a() throws RemoteException;

    void b() throws RemoteException;

    void a(int code) throws RemoteException;

    void c() throws RemoteException;

    void d() throws RemoteException;

    void e() throws RemoteException;

    void a(zzalp responseMetadata) throws RemoteException;

    void f() throws RemoteException;

    void a(String name, String info) throws RemoteException;

    void a(zzadx event, String name) throws RemoteException;

    void g() throws RemoteException;

    void a(String value) throws RemoteException;

    void h() throws RemoteException;

    void a(zzawd publisherInfoParcel) throws RemoteException;

    void i() throws RemoteException;
}
