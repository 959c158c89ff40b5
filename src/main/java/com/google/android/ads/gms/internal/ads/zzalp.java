/*
 * Single int getter that zzalq serves and zzalr calls under code 1.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzalp extends IInterface {
    int a() throws RemoteException;
}
