/*
 * Parcelable.Creator that rebuilds a ResolveAccountRequest. createFromParcel reads ints from
 * fields 1 and 3, an Account from field 2 and a GoogleSignInAccount from field 4, looping until
 * the parcel reaches its end value. It then passes them to the constructor in field order, and
 * newArray gives typed arrays.
 */
package com.google.android.ads.gms.common.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zam implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new ResolveAccountRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        GoogleSignInAccount signInAccount = null;
        Account account = null;
        int second = 0;
        int first = 0;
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
                    account = SafeParcelReader.a(parcel, header, Account.CREATOR);
                    continue readFields;
                }
                case 3: {
                    second = SafeParcelReader.e(parcel, header);
                    continue readFields;
                }
                // Field 4 falls out of this empty case to the GoogleSignInAccount read after the
                // switch, while the other cases continue the loop and never reach it. Absent
                // fields stay null or 0, and a repeated field keeps its last value.
                case 4: 
            }
            signInAccount = SafeParcelReader.a(parcel, header, GoogleSignInAccount.CREATOR);
        }
        SafeParcelReader.B(parcel, end);
        return new ResolveAccountRequest(first, account, second, signInAccount);
    }
}
