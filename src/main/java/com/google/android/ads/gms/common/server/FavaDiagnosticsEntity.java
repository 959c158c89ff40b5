/*
 * Carries one diagnostics event through a parcel: a version number, an entity type string and an
 * event id, written as fields 1 to 3 inside one object header.
 */
package com.google.android.ads.gms.common.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A diagnostics event: the type of the entity it is about and the event's id; read by
 * FavaDiagnosticsEntityCreator.
 */
public final class FavaDiagnosticsEntity extends AbstractSafeParcelable {
    public static final Parcelable.Creator<FavaDiagnosticsEntity> CREATOR = new FavaDiagnosticsEntityCreator();

    private final int versionCode;
    private final String entityType;
    private final int eventId;

    public FavaDiagnosticsEntity(int versionCode, String entityType, int eventId) {
        this.versionCode = versionCode;
        this.entityType = entityType;
        this.eventId = eventId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.versionCode);
        // A null entityType writes no field 2, while fields 1 and 3 are ints and always go out
        // with size 4.
        SafeParcelWriter.a(parcel, 2, this.entityType, false);
        SafeParcelWriter.a(parcel, 3, this.eventId);
        SafeParcelWriter.a(parcel, start);
    }
}

