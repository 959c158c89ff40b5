/*
 * Decodes a zzbh from a safe-parcel stream of nine numbered fields: one string and eight
 * primitives of mixed types. Unknown ids are skipped, and the object must end where its header
 * said.
 */
package com.google.android.ads.gms.internal.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzbi implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String stringValue = null;
        long longValue = 0;
        short shortValue = 0;
        double firstDouble = 0.0d;
        double secondDouble = 0.0d;
        float floatValue = 0.0f;
        int secondInt = 0;
        int firstInt = 0;
        // Only field 9 has a non-zero default, so a parcel lacking it yields -1, while absent
        // fields 7 and 8 yield 0.
        int thirdInt = -1;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    stringValue = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    longValue = SafeParcelReader.readLong(parcel, header);
                    break;
                case 3:
                    shortValue = SafeParcelReader.readShort(parcel, header);
                    break;
                case 4:
                    firstDouble = SafeParcelReader.readDouble(parcel, header);
                    break;
                case 5:
                    secondDouble = SafeParcelReader.readDouble(parcel, header);
                    break;
                case 6:
                    floatValue = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 7:
                    firstInt = SafeParcelReader.readInt(parcel, header);
                    break;
                case 8:
                    secondInt = SafeParcelReader.readInt(parcel, header);
                    break;
                case 9:
                    thirdInt = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Constructor order differs from field ids: the string from field 1, then field 7, then
        // fields 3, 4, 5 and 6, then the long from field 2, then fields 8 and 9. A parcel holding
        // only field 1 gives zzbh(str, 0, 0, 0.0, 0.0, 0.0f, 0L, 0, -1).
        return new zzbh(stringValue, firstInt, shortValue, firstDouble, secondDouble, floatValue, longValue, secondInt, thirdInt);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array for Parcelable.Creator; every entry starts null.
        return new zzbh[size];
    }
}
