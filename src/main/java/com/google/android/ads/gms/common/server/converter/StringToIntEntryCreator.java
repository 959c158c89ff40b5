/*
 * Rebuilds one StringToIntConverter.Entry from a parcel, reading field ids 1, 2 and 3 into the
 * version, key and value. These match the ids Entry.writeToParcel passes.
 * StringToIntConverterCreator supplies this creator, as Entry.CREATOR, when it reads the entry
 * list.
 */
package com.google.android.ads.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringToIntEntryCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        return new StringToIntConverter.Entry[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelReader.b(parcel);
        // A missing field leaves the key null and the version and value 0. When replayed through
        // add, a null key is stored as such, because HashMap accepts a null key.
        String entryKey = null;
        int versionCode = 0;
        int entryValue = 0;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(readHeader)) {
                case 1:
                    versionCode = SafeParcelReader.e(parcel, readHeader);
                    break;
                case 2:
                    entryKey = SafeParcelReader.l(parcel, readHeader);
                    break;
                case 3:
                    entryValue = SafeParcelReader.e(parcel, readHeader);
                    break;
                // Any other id leaves the three locals unchanged, so extra fields do not alter the
                // entry.
                default:
                    SafeParcelReader.b(parcel, readHeader);
                    break;
            }
        }
        SafeParcelReader.B(parcel, validateObjectHeader);
        return new StringToIntConverter.Entry(versionCode, entryKey, entryValue);
    }
}
