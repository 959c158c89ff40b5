package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The size of an ad's slot (an ad manager's or a loader's). The code here reads none of its
 * fields: it travels as an object header, and the fields of another writer are skipped.
 */
public final class zzwf extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzwf> CREATOR = new Parcelable.Creator<zzwf>() {
        @Override
        public zzwf createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.b(parcel);
            while (parcel.dataPosition() < end) {
                SafeParcelReader.b(parcel, SafeParcelReader.a(parcel));
            }
            SafeParcelReader.B(parcel, end);
            return new zzwf();
        }

        @Override
        public zzwf[] newArray(int size) {
            return new zzwf[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.a(parcel, SafeParcelWriter.a(parcel));
    }
}
