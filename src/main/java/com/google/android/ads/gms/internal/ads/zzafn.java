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

    private final boolean hasError;
    private final String errorMessage;
    private final int statusCode;
    private final byte[] body;
    private final String[] headerKeys;
    private final String[] headerValues;
    private final boolean cached;
    private final long timestamp;

    public zzafn(boolean hasError, String errorMessage, int statusCode, byte[] body,
            String[] headerKeys, String[] headerValues, boolean cached, long timestamp) {
        this.hasError = hasError;
        this.errorMessage = errorMessage;
        this.statusCode = statusCode;
        this.body = body;
        this.headerKeys = headerKeys;
        this.headerValues = headerValues;
        this.cached = cached;
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.hasError);
        SafeParcelWriter.a(parcel, 2, this.errorMessage, false);
        SafeParcelWriter.a(parcel, 3, this.statusCode);
        SafeParcelWriter.a(parcel, 4, this.body, false);
        SafeParcelWriter.a(parcel, 5, this.headerKeys, false);
        SafeParcelWriter.a(parcel, 6, this.headerValues, false);
        SafeParcelWriter.a(parcel, 7, this.cached);
        SafeParcelWriter.a(parcel, 8, this.timestamp);
        SafeParcelWriter.a(parcel, start);
    }
}

