/*
 * Reads a ConverterWrapper from a parcel. Field 1 becomes versionCode, and field 2 is read with
 * StringToIntConverter.CREATOR. These are the ids that ConverterWrapper.writeToParcel passes.
 */
package com.google.android.ads.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConverterWrapperCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        return new ConverterWrapper[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelReader.b(parcel);
        // Both locals keep their starting values when their field is missing. A null converter
        // later makes ConverterWrapper.unwrap throw.
        StringToIntConverter converter = null;
        int versionCode = 0;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(readHeader)) {
                case 1:
                    versionCode = SafeParcelReader.e(parcel, readHeader);
                    break;
                case 2:
                    converter = SafeParcelReader.a(parcel, readHeader,
                            StringToIntConverter.CREATOR);
                    break;
                // Unknown field ids leave both locals unchanged, so extra fields do not alter the
                // result.
                default:
                    SafeParcelReader.b(parcel, readHeader);
                    break;
            }
        }
        SafeParcelReader.B(parcel, validateObjectHeader);
        return new ConverterWrapper(versionCode, converter);
    }
}
