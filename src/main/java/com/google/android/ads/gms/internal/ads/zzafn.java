/*
 * Holds one answer of the HTTP assets cache service and writes it as a safe parcel with field ids
 * 1 to 8, in the order of the constructor's arguments. The fields are final and set only by the
 * constructor. The arrays are stored as passed, not copied.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The HTTP assets cache service's answer to a request: error, status, body, headers, whether it
 * came from the cache and when; read by zzafo.
 */
public final class zzafn extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzafn> CREATOR = new zzafo();

    public final boolean a;
    public final String b;
    public final int c;
    public final byte[] d;
    public final String[] e;
    public final String[] f;
    public final boolean g;
    public final long h;

    public zzafn(boolean hasError, String errorMessage, int statusCode, byte[] body,
            String[] headerKeys, String[] headerValues, boolean cached, long timestamp) {
        this.a = hasError;
        this.b = errorMessage;
        this.c = statusCode;
        this.d = body;
        this.e = headerKeys;
        this.f = headerValues;
        this.g = cached;
        this.h = timestamp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // start marks the object header, and the closing call fills in its length, so every field
        // must be written between the two.
        int start = SafeParcelWriter.a(parcel);
        // The ids here must stay the ones that zzafo reads, or a value would be read into another
        // field.
        SafeParcelWriter.a(parcel, 1, this.a);
        SafeParcelWriter.a(parcel, 2, this.b, false);
        SafeParcelWriter.a(parcel, 3, this.c);
        SafeParcelWriter.a(parcel, 4, this.d, false);
        SafeParcelWriter.a(parcel, 5, this.e, false);
        SafeParcelWriter.a(parcel, 6, this.f, false);
        SafeParcelWriter.a(parcel, 7, this.g);
        SafeParcelWriter.a(parcel, 8, this.h);
        SafeParcelWriter.a(parcel, start);
    }
}

