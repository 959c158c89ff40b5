/*
 * Carries, as a safe parcel, the user id and package name of the app a call is made for, under
 * field ids 1 and 2.
 */
package com.google.android.ads.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The app a call is made for: its user id and package; read by zab.
 */
public final class ClientIdentity extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ClientIdentity> CREATOR = new zab();

    private final int uid;
    private final String packageName;

    public ClientIdentity(int uid, String packageName) {
        this.uid = uid;
        this.packageName = packageName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The returned start goes to the closing call, which ends the object after field 2;
        // nothing checks the package name for null.
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.uid);
        SafeParcelWriter.a(parcel, 2, this.packageName, false);
        SafeParcelWriter.a(parcel, start);
    }
}

