/*
 * Carries one optional string across a parcel as a safe-parcel object with a single field, id 1.
 * writeToParcel opens an object header, writes the field and closes the header. CREATOR reads
 * field headers up to the object's end and keeps only id 1.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The content address of an ad response, as zzasm wraps it in a zzasy for requests of version 9
 * and above.
 */
public final class zzatm extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzatm> CREATOR = new Parcelable.Creator<zzatm>() {
        @Override
        public zzatm createFromParcel(Parcel parcel) {
            String address = null;
            int end = SafeParcelReader.b(parcel);
            // Fields are read only until end, so data that follows this object in the parcel is
            // left for the caller.
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.a(parcel);
                switch (SafeParcelReader.a(header)) {
                    case 1:
                        // An object with no field 1 leaves the string null.
                        address = SafeParcelReader.l(parcel, header);
                        break;
                    default:
                        // Any other field id lands here and is not stored.
                        SafeParcelReader.b(parcel, header);
                }
            }
            SafeParcelReader.B(parcel, end);
            return new zzatm(address);
        }

        @Override
        public zzatm[] newArray(int size) {
            return new zzatm[size];
        }
    };

    public final String a;

    public zzatm(String address) {
        this.a = address;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.a(parcel);
        // The id must match case 1 in createFromParcel, or the string reads back as null.
        SafeParcelWriter.a(parcel, 1, a, false);
        SafeParcelWriter.a(parcel, start);
    }
}
