/*
 * Maps codes 1 to 7 onto the zzxa calls and returns true for each of them; any other code returns
 * false and is left unhandled here.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub for IAdListener; the codes are those of the zzxc proxy.
 */
public abstract class zzxb extends zzex implements zzxa {
    public zzxb() {
        super("com.google.android.ads.gms.ads.internal.client.IAdListener");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzxa a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdListener");
        return local instanceof zzxa ? (zzxa) local : new zzxc(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // No call returns a value, so each reply carries only the no-exception marker.
            case 1: {
                a();
                reply.writeNoException();
                return true;
            }
            // Code 2 is the only one with an argument: a single int read from data before the
            // call.
            case 2: {
                a(data.readInt());
                reply.writeNoException();
                return true;
            }
            case 3: {
                b();
                reply.writeNoException();
                return true;
            }
            case 4: {
                c();
                reply.writeNoException();
                return true;
            }
            case 5: {
                d();
                reply.writeNoException();
                return true;
            }
            // Codes 6 and 7 go to f and e in that order, not in letter order; swapping these cases
            // would deliver each event as the other.
            case 6: {
                f();
                reply.writeNoException();
                return true;
            }
            case 7: {
                e();
                reply.writeNoException();
                return true;
            }
            default:
                return false;
        }
    }
}
