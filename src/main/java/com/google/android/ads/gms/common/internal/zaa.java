/*
 * Rebuilds an AuthAccountRequest from a Parcel as its Parcelable.Creator. createFromParcel reads
 * tagged fields in a loop until the parcel position reaches the end value from SafeParcelReader.b,
 * keeps each recognised field in a local, and then passes all six to the constructor. newArray
 * supplies typed arrays of that class.
 */
package com.google.android.ads.gms.common.internal;

import android.accounts.Account;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zaa implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new AuthAccountRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each local holds one field until the loop ends, and a field the parcel lacks keeps this
        // starting value. For example, an absent field 4 reaches the constructor as null and an
        // absent field 1 as 0.
        Account account = null;
        Integer firstInteger = null;
        Integer secondInteger = null;
        Scope[] scopes = null;
        IBinder iBinder = null;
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
                case 2: {
                    iBinder = SafeParcelReader.m(parcel, header);
                    continue readFields;
                }
                case 3: {
                    scopes = SafeParcelReader.b(parcel, header, Scope.CREATOR);
                    continue readFields;
                }
                case 4: {
                    firstInteger = SafeParcelReader.f(parcel, header);
                    continue readFields;
                }
                case 5: {
                    secondInteger = SafeParcelReader.f(parcel, header);
                    continue readFields;
                }
                // Case 6 has no body, so it falls out of the switch to the Account read below.
                // Every other case continues the loop first, so only field 6 reaches that line. A
                // repeated field overwrites its earlier value.
                case 6: 
            }
            account = SafeParcelReader.a(parcel, header, Account.CREATOR);
        }
        SafeParcelReader.B(parcel, end);
        return new AuthAccountRequest(number, iBinder, scopes, firstInteger, secondInteger, account);
    }
}
