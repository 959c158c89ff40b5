package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The safe-browsing settings an ad manager gets. The code here reads none of its fields: it
 * travels as an object header, and the fields of another writer are skipped.
 */
public final class zzzw extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzzw> CREATOR = new Parcelable.Creator<zzzw>() {
        @Override
        public zzzw createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.b(parcel);
            while (parcel.dataPosition() < end) {
                SafeParcelReader.b(parcel, SafeParcelReader.a(parcel));
            }
            SafeParcelReader.B(parcel, end);
            return new zzzw();
        }

        @Override
        public zzzw[] newArray(int size) {
            return new zzzw[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.a(parcel, SafeParcelWriter.a(parcel));
    }
}
