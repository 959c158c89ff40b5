/*
 * Turns codes 1 to 12 into zzyp calls in the interface's declaration order and returns true; any
 * other code returns false. Cases with a result call the method first, then write the no-exception
 * marker and then the value, so the caller reads the marker before the value.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub for IVideoController; the codes are those of the zzyr proxy.
 */
public abstract class zzyq extends zzex implements zzyp {
    public zzyq() {
        super("com.google.android.ads.gms.ads.internal.client.IVideoController");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzyp a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IVideoController");
        return local instanceof zzyp ? (zzyp) local : new zzyr(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Each case ends by returning true, which marks the code as handled.
        switch (code) {
            case 1: {
                a();
                reply.writeNoException();
                return true;
            }
            case 2: {
                b();
                reply.writeNoException();
                return true;
            }
            // Code 3 reads its one boolean from data before calling a(boolean).
            case 3: {
                a(zzey.a(data));
                reply.writeNoException();
                return true;
            }
            case 4: {
                boolean result = c();
                reply.writeNoException();
                zzey.a(reply, result);
                return true;
            }
            // Result types differ by code: 5 is an int, 6, 7 and 10 are floats, and 4, 11 and 12
            // are booleans, so the caller must read each with the matching type.
            case 5: {
                int result = d();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case 6: {
                float result = e();
                reply.writeNoException();
                reply.writeFloat(result);
                return true;
            }
            case 7: {
                float result = f();
                reply.writeNoException();
                reply.writeFloat(result);
                return true;
            }
            case 8: {
                // Code 8 reads a binder from data and passes what zzyt.a builds from it to
                // a(zzys).
                a(zzyt.a(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case 9: {
                // Code 9 writes the zzys that g() returns into the reply, after the marker,
                // through zzey.a.
                zzys result = g();
                reply.writeNoException();
                zzey.a(reply, result);
                return true;
            }
            case 10: {
                float result = h();
                reply.writeNoException();
                reply.writeFloat(result);
                return true;
            }
            case 11: {
                boolean result = i();
                reply.writeNoException();
                zzey.a(reply, result);
                return true;
            }
            case 12: {
                boolean result = j();
                reply.writeNoException();
                zzey.a(reply, result);
                return true;
            }
            // Unknown codes write nothing to the reply.
            default:
                return false;
        }
    }
}
