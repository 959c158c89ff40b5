/*
 * Parcelable.Creator for zzb. createFromParcel reads a Bundle from field 1 and a Feature array
 * from field 2 until the parcel reaches its end value, then builds zzb with the bundle as the
 * first argument. newArray gives typed zzb arrays.
 */
package com.google.android.ads.gms.common.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.Feature;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzc
implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzb[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        Feature[] features = null;
        Bundle bundle = null;
        int end = SafeParcelReader.b(parcel);
        readFields : while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(header)) {
                default: {
                    SafeParcelReader.b(parcel, header);
                    continue readFields;
                }
                case 1: {
                    bundle = SafeParcelReader.n(parcel, header);
                    continue readFields;
                }
                // The empty case 2 leaves the switch so that the Feature array read below runs. If
                // either field is missing, its local stays null, and a repeated field keeps the
                // last value read.
                case 2: 
            }
            features = SafeParcelReader.b(parcel, header, Feature.CREATOR);
        }
        SafeParcelReader.B(parcel, end);
        return new zzb(bundle, features);
    }
}
