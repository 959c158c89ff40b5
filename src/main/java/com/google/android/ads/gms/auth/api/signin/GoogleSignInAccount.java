package com.google.android.ads.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The account a user signed in with. The code here reads none of its fields: it travels as an
 * object header, and the fields of another writer are skipped.
 */
public final class GoogleSignInAccount extends AbstractSafeParcelable {
    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new Parcelable.Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.b(parcel);
            while (parcel.dataPosition() < end) {
                SafeParcelReader.b(parcel, SafeParcelReader.a(parcel));
            }
            SafeParcelReader.B(parcel, end);
            return new GoogleSignInAccount();
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.a(parcel, SafeParcelWriter.a(parcel));
    }
}
