/*
 * Rebuilds a FavaDiagnosticsEntity from a parcel. It reads numbered fields while the data position
 * stays below validateObjectHeader, the bound obtained at the start, and then passes the three
 * collected values to the entity's constructor.
 */
package com.google.android.ads.gms.common.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelReader.b(parcel);
        // Each local keeps its starting value (0, null or 0) if its field id never appears. For
        // example, a parcel holding only field 2 gives versionCode 0 and eventId 0.
        int versionCode = 0;
        String entityType = null;
        int eventId = 0;

        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(readHeader)) {
                case 1:
                    versionCode = SafeParcelReader.e(parcel, readHeader);
                    break;
                case 2:
                    entityType = SafeParcelReader.l(parcel, readHeader);
                    break;
                case 3:
                    eventId = SafeParcelReader.e(parcel, readHeader);
                    break;
                // Any id other than 1, 2 or 3 changes none of the three locals, so extra fields do
                // not alter the result.
                default:
                    SafeParcelReader.b(parcel, readHeader);
                    break;
            }
        }
        SafeParcelReader.B(parcel, validateObjectHeader);
        return new FavaDiagnosticsEntity(versionCode, entityType, eventId);
    }
}
