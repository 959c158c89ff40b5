package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls of IRewardedVideoAdWrapper.
 */
public interface zzapc extends IInterface {

}
