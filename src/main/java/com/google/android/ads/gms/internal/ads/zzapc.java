package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * The calls of IRewardedVideoAdWrapper.
 */
public interface zzapc extends IInterface {

}
