package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * The mediation adapter creator that an ad manager or an ad loader is made with. It has no calls
 * of its own here; it travels as a binder.
 */
public interface zzalg extends IInterface {
}
