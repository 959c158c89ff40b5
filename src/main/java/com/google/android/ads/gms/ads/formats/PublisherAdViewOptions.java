package com.google.android.ads.gms.ads.formats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The options of a publisher's ad view. The code here reads none of its fields: it travels as an
 * object header, and the fields of another writer are skipped.
 */
public final class PublisherAdViewOptions extends AbstractSafeParcelable {
    public static final Parcelable.Creator<PublisherAdViewOptions> CREATOR = new Parcelable.Creator<PublisherAdViewOptions>() {
        @Override
        public PublisherAdViewOptions createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.b(parcel);
            while (parcel.dataPosition() < end) {
                SafeParcelReader.b(parcel, SafeParcelReader.a(parcel));
            }
            SafeParcelReader.B(parcel, end);
            return new PublisherAdViewOptions();
        }

        @Override
        public PublisherAdViewOptions[] newArray(int size) {
            return new PublisherAdViewOptions[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.a(parcel, SafeParcelWriter.a(parcel));
    }
}
