package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * A callback that the unified native ad takes (its code 25). It has no calls of its own.
 */
public interface zzyl extends IInterface {

}
