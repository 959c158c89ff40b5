/*
 * Receives incoming binder calls under the ICommonCallbacks descriptor and turns transaction code
 * 1 into an onResult call. Subclasses supply onResult.
 */
package com.google.android.ads.gms.common.internal.service;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.internal.base.zab;

public abstract class CommonCallbacksStub extends zab implements CommonCallbacks {
    public CommonCallbacksStub() {
        super("com.google.android.ads.gms.common.internal.service.ICommonCallbacks");
    }

    @Override
    protected boolean a(int n, Parcel parcel, Parcel parcel2, int n2) throws RemoteException {
        // Only code 1 is handled: it falls out of the switch to read one int and call onResult.
        // Any other code returns false without reading the parcel.
        switch (n) {
            default:
                return false;
            case 1:
        }
        this.onResult(parcel.readInt());
        // This line runs only if onResult returned without throwing.
        parcel2.writeNoException();
        return true;
    }
}
