/*
 * Serves the zzalp getter: code 1 calls the subclass's a() and writes a no-exception header, then
 * the int that zzalr reads back; every other code returns false with nothing written.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzalq extends zzex implements zzalp {
    public zzalq() {
        super("com.google.android.ads.gms.ads.internal.mediation.client.IMediationResponseMetadata");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        int responseValue = a();
        reply.writeNoException();
        reply.writeInt(responseValue);
        return true;
    }
}
