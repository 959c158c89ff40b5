package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * The listener that a mediation adapter's two rewarded calls (codes 10 and 23 of zzall) take. It
 * has no calls of its own here; it travels as a binder.
 */
public interface zzavz extends IInterface {
}
