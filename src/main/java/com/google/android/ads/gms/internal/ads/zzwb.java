/*
 * Describes an ad request as twenty-one final fields that travel across a Parcel under ids 1 to
 * 21, with zzwd as its CREATOR. The constructor swaps a null c or m for an empty Bundle, so those
 * two are never null, while every other reference field may be null. equals and hashCode look at
 * the same twenty fields, and both leave out s. a() builds a copy whose c comes from the AdMob
 * adapter entry of m, adding that entry to m first when it is missing.
 */
package com.google.android.ads.gms.internal.ads;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.Objects;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;

import java.util.List;

@com.google.android.ads.gms.internal.ads.zzark
@SafeParcelable.Class
public final class zzwb extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzwb> CREATOR = new zzwd();

    @SafeParcelable.Field(id = 1)
    public final int a;

    @Deprecated
    @SafeParcelable.Field(id = 2)
    public final long b;

    @SafeParcelable.Field(id = 3)
    public final Bundle c;

    @Deprecated
    @SafeParcelable.Field(id = 4)
    public final int d;

    @SafeParcelable.Field(id = 5)
    public final List<String> e;

    @SafeParcelable.Field(id = 6)
    public final boolean f;

    @SafeParcelable.Field(id = 7)
    public final int g;

    @SafeParcelable.Field(id = 8)
    public final boolean h;

    @SafeParcelable.Field(id = 9)
    public final String i;

    @SafeParcelable.Field(id = 10)
    public final zzzs j;

    @SafeParcelable.Field(id = 11)
    public final Location k;

    @SafeParcelable.Field(id = 12)
    public final String l;

    @SafeParcelable.Field(id = 13)
    public final Bundle m;

    @SafeParcelable.Field(id = 14)
    public final Bundle n;

    @SafeParcelable.Field(id = 15)
    public final List<String> o;

    @SafeParcelable.Field(id = 16)
    public final String p;

    @SafeParcelable.Field(id = 17)
    public final String q;

    @Deprecated
    @SafeParcelable.Field(id = 18)
    public final boolean r;

    /**
     * s is the only field left out of equals and hashCode, so two requests that differ only in s
     * compare equal.
     */
    @SafeParcelable.Field(id = 19)
    public final zzvv s;

    @SafeParcelable.Field(id = 20)
    public final int t;

    @SafeParcelable.Field(id = 21)
    public final String u;

    @SafeParcelable.Constructor
    public zzwb(
            @SafeParcelable.Param(id = 1) int requestType,
            @SafeParcelable.Param(id = 2) long timestamp,
            @SafeParcelable.Param(id = 3) Bundle extras,
            @SafeParcelable.Param(id = 4) int legacyFlags,
            @SafeParcelable.Param(id = 5) List<String> keywords,
            @SafeParcelable.Param(id = 6) boolean testMode,
            @SafeParcelable.Param(id = 7) int priority,
            @SafeParcelable.Param(id = 8) boolean forceRefresh,
            @SafeParcelable.Param(id = 9) String contentUrl,
            @SafeParcelable.Param(id = 10)zzzs locationData,
            @SafeParcelable.Param(id = 11)Location location,
            @SafeParcelable.Param(id = 12)String adUnitId,
            @SafeParcelable.Param(id = 13)Bundle mediationExtras,
            @SafeParcelable.Param(id = 14)Bundle customTargeting,
            @SafeParcelable.Param(id = 15)List<String> neighboringContentUrls,
            @SafeParcelable.Param(id = 16)String publisherId,
            @SafeParcelable.Param(id = 17)String categoryExclusions,
            @SafeParcelable.Param(id = 18)boolean deprecatedFlag,
            @SafeParcelable.Param(id = 19)zzvv appIdPair,
            @SafeParcelable.Param(id = 20)int requestAgent,
            @SafeParcelable.Param(id = 21)String mediationTag
    ) {

        this.a = requestType;
        this.b = timestamp;
        // c here and m further down get a fresh empty Bundle when passed null. This lets a() call
        // getBundle and putBundle on m without a null check.
        this.c = extras == null ? new Bundle() : extras;
        this.d = legacyFlags;
        this.e = keywords;
        this.f = testMode;
        this.g = priority;
        this.h = forceRefresh;
        this.i = contentUrl;
        this.j = locationData;
        this.k = location;
        this.l = adUnitId;
        this.m = mediationExtras == null ? new Bundle() : mediationExtras;
        // Unlike m, n is stored as given and may be null.
        this.n = customTargeting;
        this.o = neighboringContentUrls;
        this.p = publisherId;
        this.q = categoryExclusions;
        this.r = deprecatedFlag;
        this.t = requestAgent;
        this.s = appIdPair;
        this.u = mediationTag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in id order between the opening and closing SafeParcelWriter calls.
        // j, k and s are the only writes that also receive flags.
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.a);
        SafeParcelWriter.a(parcel, 2, this.b);
        SafeParcelWriter.a(parcel, 3, this.c, false);
        SafeParcelWriter.a(parcel, 4, this.d);
        // The list fields e and o go through SafeParcelWriter.b rather than a.
        SafeParcelWriter.b(parcel, 5, this.e, false);
        SafeParcelWriter.a(parcel, 6, this.f);
        SafeParcelWriter.a(parcel, 7, this.g);
        SafeParcelWriter.a(parcel, 8, this.h);
        SafeParcelWriter.a(parcel, 9, this.i, false);
        SafeParcelWriter.a(parcel, 10, this.j, flags, false);
        SafeParcelWriter.a(parcel, 11, this.k, flags, false);
        SafeParcelWriter.a(parcel, 12, this.l, false);
        SafeParcelWriter.a(parcel, 13, this.m, false);
        SafeParcelWriter.a(parcel, 14, this.n, false);
        SafeParcelWriter.b(parcel, 15, this.o, false);
        SafeParcelWriter.a(parcel, 16, this.p, false);
        SafeParcelWriter.a(parcel, 17, this.q, false);
        SafeParcelWriter.a(parcel, 18, this.r);
        SafeParcelWriter.a(parcel, 19, this.s, flags, false);
        SafeParcelWriter.a(parcel, 20, this.t);
        SafeParcelWriter.a(parcel, 21, this.u, false);
        SafeParcelWriter.a(parcel, start);
    }

    @Override
    public final boolean equals(Object other) {
        // Only the type is checked first; a null other fails instanceof and returns false.
        if(!(other instanceof zzwb)) {
            return false;
        } else {
            zzwb that = (zzwb)other;
            // Primitive fields compare with == and references through Objects.a. The deprecated b,
            // d and r still count toward equality.
            return this.a == that.a &&
                    this.b == that.b &&
                    Objects.a(this.c, that.c) &&
                    this.d == that.d &&
                    Objects.a(this.e, that.e) &&
                    this.f == that.f &&
                    this.g == that.g &&
                    this.h == that.h &&
                    Objects.a(this.i, that.i) &&
                    Objects.a(this.j, that.j) &&
                    Objects.a(this.k, that.k) &&
                    Objects.a(this.l, that.l) &&
                    Objects.a(this.m, that.m) &&
                    Objects.a(this.n, that.n) &&
                    Objects.a(this.o, that.o) &&
                    Objects.a(this.p, that.p) &&
                    Objects.a(this.q, that.q) &&
                    this.r == that.r &&
                    this.t == that.t &&
                    Objects.a(this.u, that.u);
        }
    }

    @Override
    public final int hashCode() {
        // Primitives are boxed into the array, which holds the same twenty fields that equals
        // compares, so equal requests feed identical values into Objects.a.
        return Objects.a(new Object[]{
                this.a, this.b,
                this.c, this.d, this.e, this.f,
                this.g, this.h, this.i, this.j,
                this.k, this.l, this.m, this.n,
                this.o, this.p, this.q,
                this.r, this.t, this.u});
    }

    // Returns a copy whose network extras always hold the AdMob adapter bundle.
    public final zzwb a() {
        // Example: if m already maps the AdMob key to bundle X, the copy's c is X and m is left
        // alone. If the key maps to nothing, this.c is stored under that key and also becomes the
        // copy's c.
        Bundle bundle = this.m.getBundle("com.google.ads.mediation.admob.AdMobAdapter");
        Bundle bundle2 = bundle;
        if(bundle == null) {
            bundle2 = this.c;
            // This mutates this request's own m. Because the copy is handed the same m reference,
            // the new entry shows in both objects and changes this request's equals and hashCode.
            this.m.putBundle("com.google.ads.mediation.admob.AdMobAdapter", bundle2);
        }

        // Every other field, s included, passes through unchanged. The constructor's null
        // replacement does not fire here, because bundle2 and m are both non-null.
        return new zzwb(
                this.a, this.b, bundle2, this.d, this.e, this.f,
                this.g, this.h, this.i, this.j, this.k,
                this.l, this.m, this.n, this.o,
                this.p, this.q, this.r, this.s,
                this.t, this.u);
    }
}
