/*
 * A binder interface with one callback that receives an integer status code and may throw
 * RemoteException.
 */
package com.google.android.ads.gms.common.internal.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface CommonCallbacks extends IInterface {
    void onResult(int statusCode) throws RemoteException;
}
