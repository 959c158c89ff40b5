package com.google.android.ads.gms.location;

import android.os.IInterface;

/**
 * The listener a location request reports to. It has no calls of its own here; it travels as a
 * binder.
 */
public interface zzr extends IInterface {

}
