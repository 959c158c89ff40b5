/*
 * Carries two strings across a Parcel under field ids 1 and 2, with zzvw as its CREATOR reading
 * them back through the same ids.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;

@zzark
@SafeParcelable.Class
public final class zzvv extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzvv> CREATOR = new zzvw();

    @SafeParcelable.Field(id = 1)
    private final String a;

    @SafeParcelable.Field(id = 2)
    private final String b;

    @SafeParcelable.Constructor
    public zzvv(@SafeParcelable.Param(id = 1) String first,
            @SafeParcelable.Param(id = 2) String second) {
        this.a = first;
        this.b = second;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // pos is handed back to SafeParcelWriter after the last field, so every field write must
        // stay between these two calls. The ids written here must match the cases zzvw reads.
        int pos = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.a, false);
        SafeParcelWriter.a(parcel, 2, this.b, false);
        SafeParcelWriter.a(parcel, pos);
    }
}
