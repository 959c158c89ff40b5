/*
 * An empty public interface marked @KeepForSdk that declares no constants, nested types or
 * methods.
 */
package com.google.android.ads.gms.common.internal.constants;

import com.google.android.ads.gms.common.annotation.KeepForSdk;

@KeepForSdk
public interface ListAppsActivityContract {
}
