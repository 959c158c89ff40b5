/*
 * Rebuilds a zzbf from a safe-parcel stream. The object header gives the end offset, and the loop
 * then reads one field header at a time and dispatches on field ids 1 to 6. The collected values
 * go to the zzbf constructor in id order. Unknown ids are skipped by their recorded size, so later
 * fields still line up.
 */
package com.google.android.ads.gms.internal.location;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzbg implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        zzbd spec = null;
        IBinder binder = null;
        PendingIntent intent = null;
        IBinder sync = null;
        IBinder service = null;
        // Fields missing from the parcel keep these defaults: version 1, and null for everything
        // else.
        int versionCode = 1;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    spec = SafeParcelReader.createParcelable(parcel, header, zzbd.CREATOR);
                    break;
                case 3:
                    binder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 4:
                    intent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 5:
                    sync = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 6:
                    service = SafeParcelReader.readIBinder(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Rejects the parcel unless reading stopped exactly at the object's recorded end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzbf(versionCode, spec, binder, intent, sync, service);
    }

    @Override
    public final Object[] newArray(int size) {
        // Array factory required by Parcelable.Creator; every element starts null.
        return new zzbf[size];
    }
}
