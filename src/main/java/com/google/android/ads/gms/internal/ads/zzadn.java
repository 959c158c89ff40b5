/*
 * Binder interface that declares no methods beyond those of IInterface.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

public interface zzadn extends IInterface {
}
