package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The runner settings that an ad request and an ad loader carry. The code here reads none of its
 * fields: it travels as an object header, and the fields of another writer are skipped.
 */
public final class zzbbi extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzbbi> CREATOR = new Parcelable.Creator<zzbbi>() {
        @Override
        public zzbbi createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.b(parcel);
            while (parcel.dataPosition() < end) {
                SafeParcelReader.b(parcel, SafeParcelReader.a(parcel));
            }
            SafeParcelReader.B(parcel, end);
            return new zzbbi();
        }

        @Override
        public zzbbi[] newArray(int size) {
            return new zzbbi[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.a(parcel, SafeParcelWriter.a(parcel));
    }
}
