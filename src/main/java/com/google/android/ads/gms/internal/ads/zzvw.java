/*
 * Rebuilds zzvv from a Parcel by reading headers until dataPosition reaches end, matching field
 * ids 1 and 2 to the constructor's two strings.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzvw implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzvv[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Both start null, so an id absent from the parcel reaches the constructor as null.
        String first = null;
        String second = null;

        int end = SafeParcelReader.b(parcel);

        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.a(parcel);

            switch(SafeParcelReader.a(header)) {
                case 1:
                    first = SafeParcelReader.l(parcel, header);
                    break;
                case 2:
                    second = SafeParcelReader.l(parcel, header);
                    break;
                default:
                    // Ids other than 1 and 2 leave both strings untouched.
                    SafeParcelReader.b(parcel, header);
            }
        }

        SafeParcelReader.B(parcel, end);
        return new zzvv(first, second);
    }
}
