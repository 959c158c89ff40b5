/*
 * Parcelable.Creator for ResolveAccountResponse. createFromParcel reads an int, a binder, a
 * ConnectionResult and two booleans from fields 1 to 5 until the parcel reaches its end value,
 * then builds the response. newArray gives typed arrays.
 */
package com.google.android.ads.gms.common.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zan implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new ResolveAccountResponse[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The locals are declared out of field order, but the constructor call takes them in the
        // order of fields 1 to 5. Flags absent from the parcel stay false and absent objects stay
        // null, so an empty parcel yields 0, null, null, false, false.
        ConnectionResult connectionResult = null;
        boolean secondFlag = false;
        int end = SafeParcelReader.b(parcel);
        int number = 0;
        boolean firstFlag = false;
        IBinder iBinder = null;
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
                case 2: {
                    iBinder = SafeParcelReader.m(parcel, header);
                    continue readFields;
                }
                case 3: {
                    connectionResult = SafeParcelReader.a(parcel, header, ConnectionResult.CREATOR);
                    continue readFields;
                }
                case 4: {
                    firstFlag = SafeParcelReader.c(parcel, header);
                    continue readFields;
                }
                // Only field 5 falls through this empty case to the boolean read after the switch,
                // which fills secondFlag; field 4 sets firstFlag in its own case above.
                case 5: 
            }
            secondFlag = SafeParcelReader.c(parcel, header);
        }
        SafeParcelReader.B(parcel, end);
        return new ResolveAccountResponse(number, iBinder, connectionResult, firstFlag, secondFlag);
    }
}
