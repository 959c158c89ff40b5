/*
 * Server-side stub for the ICertData binder interface: subclasses implement zzi's two methods, and
 * the dispatcher turns incoming transactions into calls to them. The static helper gives callers a
 * zzi for any binder.
 */
package com.google.android.ads.gms.common.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public abstract class zzj extends com.google.android.ads.gms.internal.common.zzb implements zzi {
    public zzj() {
        super("com.google.android.ads.gms.common.internal.ICertData");
    }

    /**
     * Returns null for a null binder, and the local object when queryLocalInterface finds a zzi.
     * Otherwise it wraps the binder in a zzk proxy.
     */
    public static zzi a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.ads.gms.common.internal.ICertData");
        if (iInterface instanceof zzi) {
            return (zzi)iInterface;
        }
        return new zzk(iBinder);
    }

    /**
     * Code 1 replies with the wrapper and breaks out of the labelled block. Code 2 falls through
     * its empty case to the int reply below, and any other code returns false. Each reply starts
     * with writeNoException.
     */
    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        dispatch : {
            switch (code) {
                default: {
                    return false;
                }
                case 1: {
                    IObjectWrapper wrapper = this.a();
                    reply.writeNoException();
                    com.google.android.ads.gms.internal.common.zzc.a(reply, wrapper);
                    break dispatch;
                }
                case 2: 
            }
            int value = this.b();
            reply.writeNoException();
            reply.writeInt(value);
        }
        return true;
    }
}
