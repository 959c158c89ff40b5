/*
 * Parcelable.Creator that rebuilds a GetServiceRequest from up to eleven tagged fields: three
 * ints, a String, a binder, a Scope array, a Bundle, an Account, two Feature arrays and a boolean.
 * createFromParcel loops until the parcel position reaches the end value, storing each recognised
 * field in a local. It then passes all eleven to the constructor in field-number order, and
 * newArray gives typed arrays.
 */
package com.google.android.ads.gms.common.internal;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.Feature;
import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzd implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new GetServiceRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each local keeps its starting value when its field is absent. For example, a parcel
        // without field 12 yields flag false, and one without field 8 yields a null account.
        boolean flag = false;
        Feature[] secondFeatures = null;
        Feature[] firstFeatures = null;
        Account account = null;
        Bundle bundle = null;
        Scope[] scopes = null;
        IBinder iBinder = null;
        String string = null;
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
                case 4: {
                    string = SafeParcelReader.l(parcel, header);
                    continue readFields;
                }
                case 5: {
                    iBinder = SafeParcelReader.m(parcel, header);
                    continue readFields;
                }
                case 6: {
                    scopes = SafeParcelReader.b(parcel, header, Scope.CREATOR);
                    continue readFields;
                }
                case 7: {
                    bundle = SafeParcelReader.n(parcel, header);
                    continue readFields;
                }
                case 8: {
                    account = SafeParcelReader.a(parcel, header, Account.CREATOR);
                    continue readFields;
                }
                // No case handles field 9, so it goes to the default branch like any other
                // unlisted id. Fields 10 and 11 fill firstFeatures and secondFeatures, in that
                // order.
                case 10: {
                    firstFeatures = SafeParcelReader.b(parcel, header, Feature.CREATOR);
                    continue readFields;
                }
                case 11: {
                    secondFeatures = SafeParcelReader.b(parcel, header, Feature.CREATOR);
                    continue readFields;
                }
                // Field 12 has an empty case and falls out of the switch to the boolean read
                // below. Every other case continues the loop before reaching that line.
                case 12: 
            }
            flag = SafeParcelReader.c(parcel, header);
        }
        SafeParcelReader.B(parcel, end);
        return new GetServiceRequest(first, second, third, string, iBinder, scopes, bundle, account, firstFeatures, secondFeatures, flag);
    }
}
