package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * The calls of ICorrelationIdProvider.
 */
public interface zzxz extends IInterface {

}
