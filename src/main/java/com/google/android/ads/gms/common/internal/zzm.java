/*
 * Marker binder interface that adds no methods beyond those of IInterface.
 */
package com.google.android.ads.gms.common.internal;

import android.os.IInterface;

public interface zzm
extends IInterface {
}
