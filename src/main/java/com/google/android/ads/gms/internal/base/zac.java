package com.google.android.ads.gms.internal.base;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.internal.ads.zzey;

/**
 * Writes the values of the sign-in and service calls, as zzey does.
 */
public final class zac {
    private zac() {
    }

    public static void a(Parcel parcel, Parcelable value) {
        zzey.a(parcel, value);
    }

    public static void a(Parcel parcel, IInterface value) {
        zzey.a(parcel, value);
    }
}
