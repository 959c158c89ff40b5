/*
 * Holds one geographic region to watch and writes it in safe-parcel form. Its values are fixed at
 * construction and leave only through writeToParcel. The field ids follow the reader zzbi, not the
 * constructor's argument order.
 */
package com.google.android.ads.gms.internal.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A geographic region to watch: its id, center and radius, when it expires and what it reports;
 * read by zzbi.
 */
public final class zzbh extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzbh> CREATOR = new zzbi();

    private final String requestId;
    private final int transitionTypes;
    private final short type;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationTime;
    private final int notificationResponsiveness;
    private final int loiteringDelay;

    public zzbh(String requestId, int transitionTypes, short type, double latitude,
            double longitude, float radius, long expirationTime, int notificationResponsiveness,
            int loiteringDelay) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationTime = expirationTime;
        this.notificationResponsiveness = notificationResponsiveness;
        this.loiteringDelay = loiteringDelay;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.a(parcel);
        // The ids are requestId 1, expirationTime 2, type 3, latitude 4, longitude 5, radius 6,
        // transitionTypes 7, notificationResponsiveness 8 and loiteringDelay 9. So expirationTime,
        // the seventh constructor argument, is field 2.
        SafeParcelWriter.a(parcel, 1, this.requestId, false);
        SafeParcelWriter.a(parcel, 2, this.expirationTime);
        // type is a short and goes through writeShort; each other field uses the a overload that
        // matches its Java type, so changing a field's type changes how it is written.
        SafeParcelWriter.writeShort(parcel, 3, this.type);
        SafeParcelWriter.a(parcel, 4, this.latitude);
        SafeParcelWriter.a(parcel, 5, this.longitude);
        SafeParcelWriter.a(parcel, 6, this.radius);
        SafeParcelWriter.a(parcel, 7, this.transitionTypes);
        SafeParcelWriter.a(parcel, 8, this.notificationResponsiveness);
        SafeParcelWriter.a(parcel, 9, this.loiteringDelay);
        SafeParcelWriter.a(parcel, start);
    }
}

