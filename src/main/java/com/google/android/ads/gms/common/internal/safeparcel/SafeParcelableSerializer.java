/*
 * A final class marked @KeepForSdk and @VisibleForTesting that declares no members, so it has only
 * its implicit public no-argument constructor.
 */
package com.google.android.ads.gms.common.internal.safeparcel;

import com.google.android.ads.gms.common.annotation.KeepForSdk;
import com.google.android.ads.gms.common.util.VisibleForTesting;

@KeepForSdk
@VisibleForTesting
public final class SafeParcelableSerializer {
}
