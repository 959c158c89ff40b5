/*
 * Carries one StringToIntConverter as a generic FastJsonResponse.FieldConverter. wrap accepts the
 * converter and unwrap hands it back. writeToParcel passes field ids 1 and 2, and
 * ConverterWrapperCreator matches those ids when it rebuilds the object through the
 * package-private constructor.
 */
package com.google.android.ads.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.ads.gms.common.server.response.FastJsonResponse;

@SafeParcelable.Class
public final class ConverterWrapper extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ConverterWrapper> CREATOR;

    @SafeParcelable.VersionField
    private final int versionCode;

    @SafeParcelable.Field
    private final StringToIntConverter converter;

    static {
        CREATOR = new ConverterWrapperCreator();
    }

    /**
     * ConverterWrapperCreator uses this constructor. versionCode is 0 and converter is null when
     * the parcel lacked those fields.
     */
    @SafeParcelable.Constructor
    ConverterWrapper(@SafeParcelable.Param int versionCode, @SafeParcelable.Param StringToIntConverter converter) {
        this.versionCode = versionCode;
        this.converter = converter;
    }

    /**
     * Wrappers built through wrap always get version 1.
     */
    private ConverterWrapper(StringToIntConverter converter) {
        this.versionCode = 1;
        this.converter = converter;
    }

    /**
     * Only a StringToIntConverter is accepted. Any other FieldConverter, and null, fails the
     * instanceof check and throws IllegalArgumentException.
     */
    public static ConverterWrapper wrap(FastJsonResponse.FieldConverter<?, ?> converter) {
        if (converter instanceof StringToIntConverter) {
            return new ConverterWrapper((StringToIntConverter) converter);
        }
        throw new IllegalArgumentException("Unsupported safe parcelable field converter class.");
    }

    /**
     * Throws IllegalStateException only when converter is null, which happens for an instance read
     * from a parcel without field 2.
     */
    public final FastJsonResponse.FieldConverter<?, ?> unwrap() {
        StringToIntConverter converter = this.converter;
        if (converter != null) {
            return converter;
        }
        throw new IllegalStateException("There was no converter wrapped in this ConverterWrapper.");
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.versionCode);
        SafeParcelWriter.a(parcel, 2, this.converter, flags, false);
        SafeParcelWriter.a(parcel, header);
    }
}
