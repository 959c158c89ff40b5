package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * The calls of IAppEventListener.
 */
public interface zzxt extends IInterface {

}
