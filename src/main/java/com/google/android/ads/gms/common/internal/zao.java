/*
 * Parcelable.Creator that rebuilds a SignInButtonConfig from three int fields (1 to 3) and a Scope
 * array (field 4). The fields are read in a loop that ends when the parcel position reaches the
 * end value, then passed to the constructor in that order. newArray gives typed arrays.
 */
package com.google.android.ads.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zao
implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new SignInButtonConfig[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        Scope[] scopes = null;
        int first = 0;
        int second = 0;
        int third = 0;
        int end = SafeParcelReader.b(parcel);
        readFields : while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(header)) {
                default: {
                    SafeParcelReader.b(parcel, header);
                    continue readFields;
                }
                case 1: {
                    first = SafeParcelReader.e(parcel, header);
                    continue readFields;
                }
                case 2: {
                    second = SafeParcelReader.e(parcel, header);
                    continue readFields;
                }
                case 3: {
                    third = SafeParcelReader.e(parcel, header);
                    continue readFields;
                }
                // Field 4 drops out of the switch to the Scope array read below, and unlisted ids
                // take the default branch while the loop continues. Missing int fields stay 0 and
                // a missing array stays null.
                case 4: 
            }
            scopes = SafeParcelReader.b(parcel, header, Scope.CREATOR);
        }
        SafeParcelReader.B(parcel, end);
        return new SignInButtonConfig(first, second, third, scopes);
    }
}
