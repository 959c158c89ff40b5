package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * The calls of IPlayStorePurchaseListener.
 */
public interface zzavb extends IInterface {

}
