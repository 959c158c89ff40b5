/*
 * Carries a service feature's name and version as an immutable parcelable value. writeToParcel
 * stores the name under field id 1 and the version under id 2, and CREATOR reads them back by
 * those ids and builds the Feature through its constructor.
 */
package com.google.android.ads.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A feature of a service, by name and version: a call names the features it needs.
 */
public final class Feature extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel parcel) {
            // These defaults stay for any field the parcel lacks. A parcel holding only the name
            // gives that name with version 0, and a parcel with neither field gives a null name
            // and version 0.
            String name = null;
            long version = 0;
            int end = SafeParcelReader.b(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.a(parcel);
                // The case ids 1 and 2 must match the ids writeToParcel writes. A field with any
                // other id falls to the default branch and sets nothing.
                switch (SafeParcelReader.a(header)) {
                    case 1:
                        name = SafeParcelReader.l(parcel, header);
                        break;
                    case 2:
                        version = SafeParcelReader.g(parcel, header);
                        break;
                    default:
                        SafeParcelReader.b(parcel, header);
                }
            }
            SafeParcelReader.B(parcel, end);
            return new Feature(name, version);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    private final String name;
    private final long version;

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The name and version are written between the two calls that use start. Since CREATOR
        // matches fields by id, their order here need not follow the order they are read in.
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, name, false);
        SafeParcelWriter.a(parcel, 2, version);
        SafeParcelWriter.a(parcel, start);
    }
}
