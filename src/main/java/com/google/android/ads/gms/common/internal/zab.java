/*
 * Parcelable.Creator for ClientIdentity: createFromParcel reads field 1 as an int and field 2 as a
 * String until the parcel position reaches the end value, then builds the object, and newArray
 * gives typed arrays.
 */
package com.google.android.ads.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zab implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new ClientIdentity[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String string = null;
        int number = 0;
        int end = SafeParcelReader.b(parcel);
        readFields : while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(header)) {
                default: {
                    SafeParcelReader.b(parcel, header);
                    continue readFields;
                }
                case 1: {
                    number = SafeParcelReader.e(parcel, header);
                    continue readFields;
                }
                // Field 2 has no body here, so it drops out of the switch to the String read
                // below. All other ids continue the loop before that line, and a missing field 2
                // leaves the String null.
                case 2: 
            }
            string = SafeParcelReader.l(parcel, header);
        }
        SafeParcelReader.B(parcel, end);
        return new ClientIdentity(number, string);
    }
}
