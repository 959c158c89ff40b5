/*
 * Reads a zzm from a safe-parcel stream. It collects fields 1 to 3, skips unknown ids and then
 * checks the object's end offset.
 */
package com.google.android.ads.gms.internal.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.ClientIdentity;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.location.zzj;

import java.util.List;

public final class zzn implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Absent fields fall back to zzm's shared defaults instead of null. A parcel without field
        // 1 or 2 therefore yields the static zzj or the empty list, and only the tag defaults to
        // null.
        zzj request = zzm.b;
        List<ClientIdentity> clients = zzm.a;
        String tag = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    request = SafeParcelReader.createParcelable(parcel, header, zzj.CREATOR);
                    break;
                case 2:
                    clients = SafeParcelReader.createTypedList(parcel, header, ClientIdentity.CREATOR);
                    break;
                case 3:
                    tag = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzm(request, clients, tag);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array factory required by Parcelable.Creator.
        return new zzm[size];
    }
}
