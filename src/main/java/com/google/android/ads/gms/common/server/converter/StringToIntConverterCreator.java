/*
 * Rebuilds a StringToIntConverter from a parcel. Field 1 sets versionCode, and field 2 supplies
 * the Entry list, read with Entry.CREATOR. The converter's constructor then replays that list into
 * its maps.
 */
package com.google.android.ads.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class StringToIntConverterCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        return new StringToIntConverter[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelReader.b(parcel);
        int versionCode = 0;
        // entries stays null unless a field with id 2 is read.
        ArrayList<StringToIntConverter.Entry> entries = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(readHeader)) {
                case 1:
                    versionCode = SafeParcelReader.e(parcel, readHeader);
                    break;
                case 2:
                    entries = SafeParcelReader.c(parcel, readHeader, StringToIntConverter.Entry.CREATOR);
                    break;
                // Other ids leave both locals unchanged.
                default:
                    SafeParcelReader.b(parcel, readHeader);
                    break;
            }
        }
        SafeParcelReader.B(parcel, validateObjectHeader);
        return new StringToIntConverter(versionCode, entries);
    }
}
