package com.google.android.ads.gms.internal.common;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.internal.ads.zzey;

/**
 * Writes the values of the common service's calls, as zzey does.
 */
public final class zzc {
    private zzc() {
    }

    public static void a(Parcel parcel, Parcelable value) {
        zzey.a(parcel, value);
    }

    public static void a(Parcel parcel, IInterface value) {
        zzey.a(parcel, value);
    }
}
