/*
 * One call, code 1, with no arguments and no result.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls of IAdMetadataListener.
 */
public interface zzxq extends IInterface {
    void a() throws RemoteException;
}
