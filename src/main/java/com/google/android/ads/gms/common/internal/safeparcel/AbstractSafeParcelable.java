package com.google.android.ads.gms.common.internal.safeparcel;

/**
 * Base of the SafeParcelables: they hold no file descriptors.
 */
public abstract class AbstractSafeParcelable implements SafeParcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
