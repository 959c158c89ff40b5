/*
 * Decodes a zzo from a safe-parcel stream. It reads the version, the zzm and two raw binders by
 * id, skips unknown ids and verifies the end offset. The zzo constructor then converts the binders
 * into callbacks.
 */
package com.google.android.ads.gms.internal.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzp implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        zzm request = null;
        IBinder callbackBinder = null;
        IBinder fusedCallbackBinder = null;
        // A missing field 1 means version 1. A missing request or binder stays null, and a null
        // binder becomes a null callback in zzo.
        int versionCode = 1;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    request = SafeParcelReader.createParcelable(parcel, header, zzm.CREATOR);
                    break;
                case 3:
                    callbackBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 4:
                    fusedCallbackBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Rejects the parcel unless the fields ended exactly at the declared object end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzo(versionCode, request, callbackBinder, fusedCallbackBinder);
    }

    @Override
    public final Object[] newArray(int size) {
        // Array factory for Parcelable.Creator.
        return new zzo[size];
    }
}
