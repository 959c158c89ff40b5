/*
 * Reads and writes a sign-in scope as a parcel of numbered fields. createFromParcel walks the
 * fields up to the end position, keeping field 1 as the version code and field 2 as the address,
 * and writeToParcel writes the same two numbers, so both sides must stay in step.
 */
package com.google.android.ads.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A scope of access that a sign-in asks for, by its address.
 */
public final class Scope extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Scope> CREATOR = new Parcelable.Creator<Scope>() {
        @Override
        public Scope createFromParcel(Parcel parcel) {
            // A field missing from the parcel keeps its default here, so the scope gets version 0
            // or a null address.
            int versionCode = 0;
            String uri = null;
            int end = SafeParcelReader.b(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.a(parcel);
                // Any field number other than 1 or 2 takes the default branch and is not stored.
                switch (SafeParcelReader.a(header)) {
                    case 1:
                        versionCode = SafeParcelReader.e(parcel, header);
                        break;
                    case 2:
                        uri = SafeParcelReader.l(parcel, header);
                        break;
                    default:
                        SafeParcelReader.b(parcel, header);
                }
            }
            SafeParcelReader.B(parcel, end);
            return new Scope(versionCode, uri);
        }

        @Override
        public Scope[] newArray(int size) {
            return new Scope[size];
        }
    };

    /**
     * Both fields are final, so a scope never changes after it is built.
     */
    private final int versionCode;
    private final String uri;

    public Scope(int versionCode, String uri) {
        this.versionCode = versionCode;
        this.uri = uri;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, versionCode);
        SafeParcelWriter.a(parcel, 2, uri, false);
        SafeParcelWriter.a(parcel, start);
    }
}
