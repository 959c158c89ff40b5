/*
 * Carries a connection's extras Bundle and the array of Feature entries through a parcel, written
 * as fields 1 and 2 inside one object header.
 */
package com.google.android.ads.gms.common.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.Feature;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * What a connection to a service brings along: its extras and the features the service has; read
 * by zzc.
 */
public final class zzb extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzb> CREATOR = new zzc();

    private final Bundle extras;
    private final Feature[] features;

    public zzb(Bundle extras, Feature[] features) {
        this.extras = extras;
        this.features = features;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.a(parcel);
        // Extras go through the Bundle overload and features through the typed-array one; either
        // one left null is dropped from the parcel instead of written empty.
        SafeParcelWriter.a(parcel, 1, this.extras, false);
        SafeParcelWriter.a(parcel, 2, this.features, flags, false);
        SafeParcelWriter.a(parcel, start);
    }
}

