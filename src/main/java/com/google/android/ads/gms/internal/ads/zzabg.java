package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls of IInAppPurchaseListener.
 */
public interface zzabg extends IInterface {

}
