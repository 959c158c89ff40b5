package com.google.android.ads.gms.internal.location;

import android.os.IInterface;

/**
 * The callback that a fused location request reports to. It has no calls of its own here; it
 * travels as a binder.
 */
public interface zzaj extends IInterface {

}
