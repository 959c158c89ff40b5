/*
 * Its one call takes no arguments and returns nothing; zzwz sends it as code 1.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls of IAdClickListener.
 */
public interface zzwx extends IInterface {
    void a() throws RemoteException;
}
