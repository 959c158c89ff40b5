package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * The calls of IInAppPurchaseListener.
 */
public interface zzabg extends IInterface {

}
