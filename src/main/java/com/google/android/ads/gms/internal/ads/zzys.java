package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * The calls of IVideoLifecycleCallbacks.
 */
public interface zzys extends IInterface {

}
