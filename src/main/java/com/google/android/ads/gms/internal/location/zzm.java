/*
 * Safe-parcelable value holding a zzj, a list of ClientIdentity and a tag string. writeToParcel
 * writes them as field ids 1, 2 and 3, and zzn reads them back by the same ids.
 */
package com.google.android.ads.gms.internal.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.ClientIdentity;
import com.google.android.ads.gms.common.internal.Objects;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.ads.gms.common.util.VisibleForTesting;
import com.google.android.ads.gms.location.zzj;

import java.util.Collections;
import java.util.List;

@SafeParcelable.Class
public final class zzm extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzm> CREATOR = new zzn();
    @VisibleForTesting
    static final List<ClientIdentity> a = Collections.emptyList();
    /**
     * Shared default zzj that zzn substitutes when field 1 is absent.
     */
    static final zzj b = new zzj();
    @SafeParcelable.Field
    private List<ClientIdentity> d;
    @SafeParcelable.Field
    private zzj c;
    @SafeParcelable.Field
    private String e;

    @SafeParcelable.Constructor
    zzm(@SafeParcelable.Param zzj request, @SafeParcelable.Param List<ClientIdentity> clients, @SafeParcelable.Param String tag) {
        this.c = request;
        this.d = clients;
        this.e = tag;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof zzm)) {
            return false;
        }
        zzm that = (zzm) other;
        // All three fields take part, and Objects.equal treats two nulls as equal.
        return Objects.equal(this.c, that.c) && Objects.equal(this.d, that.d) && Objects.equal(this.e, that.e);
    }

    @Override
    public final int hashCode() {
        // Hashes only the zzj; this stays consistent with equals because equal instances always
        // have equal zzj values.
        return this.c.hashCode();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Field ids and their order here must match the cases in zzn.
        SafeParcelWriter.writeParcelable(parcel, 1, this.c, i, false);
        SafeParcelWriter.writeTypedList(parcel, 2, this.d, false);
        SafeParcelWriter.writeString(parcel, 3, this.e, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
