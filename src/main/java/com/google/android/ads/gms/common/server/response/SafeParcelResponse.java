/*
 * Carries a response as the raw parcel of its fields plus the dictionary that names them, written
 * with a version number as fields 1 to 3 inside one object header.
 */
package com.google.android.ads.gms.common.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A response carried as the safe parcel of its fields together with the dictionary that names
 * them; zap reads ids 1 to 3 back.
 */
public final class SafeParcelResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SafeParcelResponse> CREATOR = new zap();

    private final int versionCode;
    private final Parcel data;
    private final zak fieldMappingDictionary;

    SafeParcelResponse(int versionCode, Parcel data, zak fieldMappingDictionary) {
        this.versionCode = versionCode;
        this.data = data;
        this.fieldMappingDictionary = fieldMappingDictionary;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, versionCode);
        // The Parcel overload copies all of data's bytes from offset 0 to its dataSize whatever
        // its read position; SafeParcelReader.createParcel reads such a field back into a new
        // parcel.
        SafeParcelWriter.a(parcel, 2, data, false);
        SafeParcelWriter.a(parcel, 3, fieldMappingDictionary, flags, false);
        SafeParcelWriter.a(parcel, start);
    }
}
