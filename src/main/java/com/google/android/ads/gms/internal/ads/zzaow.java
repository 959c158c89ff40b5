package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * The calls of IRewardedVideoAdListener.
 */
public interface zzaow extends IInterface {

}
