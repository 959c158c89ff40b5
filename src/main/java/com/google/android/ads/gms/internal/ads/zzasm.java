/*
 * Holds a large set of values as a safe-parcelable object, and writeToParcel writes each field
 * under its own number. The two public constructors that take a zzasi fill most fields from their
 * arguments, fix X at 19 and d at -2, and keep the request in W, which is never written. The int
 * constructors build an object that carries only a code in d, and optionally a value in j, with
 * every other field at a default. A string moves between b and its wrapped form in Y:
 * writeToParcel wraps it when W's a is 9 or more, and the annotated constructor unwraps it when b
 * arrives null.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;

import java.util.Collections;
import java.util.List;

@zzark
@SafeParcelable.Class
public final class zzasm extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzasm> CREATOR = new zzasn();
    @SafeParcelable.Field
    private final int X;
    @SafeParcelable.Field
    public final String a;
    @SafeParcelable.Field
    public String b;
    @SafeParcelable.Field
    public final List<String> c;
    @SafeParcelable.Field
    public final int d;
    @SafeParcelable.Field
    public final List<String> e;
    @SafeParcelable.Field
    public final long f;
    @SafeParcelable.Field
    public final boolean g;
    @SafeParcelable.Field
    public final long h;
    @SafeParcelable.Field
    public final List<String> i;
    @SafeParcelable.Field
    public final long j;
    @SafeParcelable.Field
    public final int k;
    @SafeParcelable.Field
    public final String l;
    @SafeParcelable.Field
    public final long m;
    @SafeParcelable.Field
    public final String n;
    @SafeParcelable.Field
    public final boolean o;
    @SafeParcelable.Field
    public final String p;
    @SafeParcelable.Field
    public final String q;
    @SafeParcelable.Field
    public final boolean r;
    @SafeParcelable.Field
    public final boolean s;
    @SafeParcelable.Field
    public final boolean t;
    @SafeParcelable.Field
    public final boolean u;
    @SafeParcelable.Field
    public final boolean M;
    @SafeParcelable.Field
    public final boolean v;
    @SafeParcelable.Field
    private zzasy Y;
    @SafeParcelable.Field
    public String w;
    @SafeParcelable.Field
    public final String x;
    @SafeParcelable.Field
    public final boolean y;
    @SafeParcelable.Field
    public final boolean z;
    @SafeParcelable.Field
    public final zzawd A;
    @SafeParcelable.Field
    public final List<String> B;
    @SafeParcelable.Field
    public final List<String> C;
    @SafeParcelable.Field
    public final boolean D;
    @SafeParcelable.Field
    public final zzaso E;
    @SafeParcelable.Field
    public final boolean F;
    @SafeParcelable.Field
    public String G;
    @SafeParcelable.Field
    public final List<String> H;
    @SafeParcelable.Field
    public final boolean I;
    @SafeParcelable.Field
    public final String J;
    @SafeParcelable.Field
    public final zzawo K;
    @SafeParcelable.Field
    public final String L;
    @SafeParcelable.Field
    public final boolean N;
    @SafeParcelable.Field
    private Bundle Z;
    @SafeParcelable.Field
    public final boolean O;
    @SafeParcelable.Field
    public final int P;
    @SafeParcelable.Field
    public final boolean Q;
    @SafeParcelable.Field
    public final List<String> R;
    @SafeParcelable.Field
    public final boolean S;
    @SafeParcelable.Field
    public final String T;
    @SafeParcelable.Field
    public String U;
    @SafeParcelable.Field
    public boolean V;
    private zzasi W;

    public zzasm(zzasi adRequestParcel, String str, String str2, List<String> list, List<String> list2, long j,
            boolean z, long j2, List<String> list3, long j3, int i, String str3, long j4, String str4, boolean z2, String str5, String str6,
            boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, String str7, boolean z8, boolean z9, zzawd publisherInfoParcel, List<String> list4, List<String> list5, boolean z10, zzaso viewabilityParcel, boolean z11, String str8, List<String> list6, boolean z12, String str9, zzawo impressionDataParcel, String str10, boolean z13, boolean z14, boolean z15, int i2, boolean z16, List<String> list7, boolean z17, String str11, String str12, boolean z18) {
        // Delegates with Y, w and Z null and d at -2. W can only be set after this(...) returns,
        // because the delegating call must come first in a constructor.
        this(19, str, str2, list, -2, list2, j, z, j2, list3, j3, i, str3, j4, str4, z2, str5, str6, z3, z4, z5, z6, z7, null, null, str7, z8, z9, publisherInfoParcel, list4, list5, z10, viewabilityParcel, z11, str8, list6, z12, str9, impressionDataParcel, str10, z13, z14, null, z15, 0, z16, list7, z17, str11, str12, z18);
        this.W = adRequestParcel;
    }

    public zzasm(zzasi adRequestParcel, String str, String str2, List<String> list, List<String> list2, long j, boolean z, long j2, List<String> list3, long j3, int i, String str3, long j4, String str4, String str5, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, String str6, boolean z7, boolean z8, zzawd publisherInfoParcel, List<String> list4, List<String> list5, boolean z9, zzaso viewabilityParcel, boolean z10, String str7, List<String> list6, boolean z11, String str8, zzawo impressionDataParcel, String str9, boolean z12, boolean z13, boolean z14, int i2, boolean z15, List<String> list7, boolean z16, String str10, String str11, boolean z17) {
        // Same shape as the constructor above, except that h is fixed at -1, o and v at false, and
        // p at null.
        this(19, str, str2, list, -2, list2, j, z, -1, list3, j3, i, str3, j4, str4, false, null, str5, z2, z3, z4, z5, false, null, null, str6, z7, z8, publisherInfoParcel, list4, list5, z9, viewabilityParcel, z10, str7, list6, z11, str8, impressionDataParcel, str9, z12, z13, null, z14, i2, z15, list7, z16, str10, str11, z17);
        this.W = adRequestParcel;
    }

    public zzasm(int i) {
        // Builds a status-only object: d gets i; f, h, j, k and m are -1; u and M are true; every
        // other field is null, false or 0. For example, zzasm(3) has d = 3 and j = -1.
        this(19, null, null, null, i, null, -1L, false, -1L, null, -1L, -1, null, -1L, null, false, null, null, false,
                false, false, true, false, null, null, null, false, false, null, null, null, false, null, false, null,
                null, false, null, null, null, true, false, null, false, 0, false, null, false, null, null, false);
    }

    public zzasm(int i, long j) {
        // Same as zzasm(int), except that j takes the given long: zzasm(3, 500L) gives d = 3 and j
        // = 500.
        this(19, null, null, null, i, null, -1L, false, -1L, null, j, -1, null, -1L, null, false, null, null, false,
                false, false, true, false, null, null, null, false, false, null, null, null, false, null, false, null,
                null, false, null, null, null, true, false, null, false, 0, false, null, false, null, null, false);
    }

    @SafeParcelable.Constructor
    zzasm(@SafeParcelable.Param int i, @SafeParcelable.Param String str, @SafeParcelable.Param String str2, @SafeParcelable.Param List<String> list, @SafeParcelable.Param int i2, @SafeParcelable.Param List<String> list2, @SafeParcelable.Param long j, @SafeParcelable.Param boolean z, @SafeParcelable.Param long j2, @SafeParcelable.Param List<String> list3, @SafeParcelable.Param long j3, @SafeParcelable.Param int i3, @SafeParcelable.Param String str3, @SafeParcelable.Param long j4, @SafeParcelable.Param String str4, @SafeParcelable.Param boolean z2, @SafeParcelable.Param String str5, @SafeParcelable.Param String str6, @SafeParcelable.Param boolean z3, @SafeParcelable.Param boolean z4, @SafeParcelable.Param boolean z5, @SafeParcelable.Param boolean z6, @SafeParcelable.Param boolean z7, @SafeParcelable.Param zzasy parcelReader, @SafeParcelable.Param String str7, @SafeParcelable.Param String str8, @SafeParcelable.Param boolean z8, @SafeParcelable.Param boolean z9, @SafeParcelable.Param zzawd publisherInfoParcel, @SafeParcelable.Param List<String> list4, @SafeParcelable.Param List<String> list5, @SafeParcelable.Param boolean z10, @SafeParcelable.Param zzaso viewabilityParcel, @SafeParcelable.Param boolean z11, @SafeParcelable.Param String str9, @SafeParcelable.Param List<String> list6, @SafeParcelable.Param boolean z12, @SafeParcelable.Param String str10, @SafeParcelable.Param zzawo impressionDataParcel, @SafeParcelable.Param String str11, @SafeParcelable.Param boolean z13, @SafeParcelable.Param boolean z14, @SafeParcelable.Param Bundle bundle, @SafeParcelable.Param boolean z15, @SafeParcelable.Param int i4, @SafeParcelable.Param boolean z16, @SafeParcelable.Param List<String> list7, @SafeParcelable.Param boolean z17, @SafeParcelable.Param String str12, @SafeParcelable.Param String str13, @SafeParcelable.Param boolean z18) {
        this.X = i;
        this.a = str;
        this.b = str2;
        // c, e, i and R are stored as read-only views of the lists passed in, or as null. B, C and
        // H keep the caller's list object exactly as passed.
        this.c = list != null ? Collections.unmodifiableList(list) : null;
        this.d = i2;
        this.e = list2 != null ? Collections.unmodifiableList(list2) : null;
        this.f = j;
        this.g = z;
        this.h = j2;
        this.i = list3 != null ? Collections.unmodifiableList(list3) : null;
        this.j = j3;
        this.k = i3;
        this.l = str3;
        this.m = j4;
        this.n = str4;
        this.o = z2;
        this.p = str5;
        this.q = str6;
        this.r = z3;
        this.s = z4;
        this.t = z5;
        this.u = z6;
        // M takes z13, the parameter between str11 and z14, so its place in the parameter list
        // differs from its declaration.
        this.M = z13;
        this.v = z7;
        this.Y = parcelReader;
        this.w = str7;
        this.x = str8;
        // Without a plain content string, fall back to the one wrapped in Y.
        if (this.b == null) {
            // This must follow the assignment of Y above; if moved earlier, Y would still be null
            // and the fallback would never run. A null or empty string inside leaves b null.
            zzasy parcelReader2 = this.Y;
            if (parcelReader2 != null) {
                zzatm contentUrlParcel = parcelReader2.a(zzatm.CREATOR);
                if (!(contentUrlParcel == null || TextUtils.isEmpty(contentUrlParcel.a))) {
                    this.b = contentUrlParcel.a;
                }
            }
        }
        this.y = z8;
        this.z = z9;
        this.A = publisherInfoParcel;
        this.B = list4;
        this.C = list5;
        this.D = z10;
        this.E = viewabilityParcel;
        this.F = z11;
        this.G = str9;
        this.H = list6;
        this.I = z12;
        this.J = str10;
        this.K = impressionDataParcel;
        this.L = str11;
        this.N = z14;
        this.Z = bundle;
        this.O = z15;
        this.P = i4;
        this.Q = z16;
        this.R = list7 != null ? Collections.unmodifiableList(list7) : null;
        this.S = z17;
        this.T = str12;
        this.U = str13;
        this.V = z18;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // For requests of version 9 and above the content string travels wrapped in Y instead of b.
        zzasi adRequestParcel = this.W;
        // All three conditions must hold: W is set (only the zzasi constructors set it), its a is
        // at least 9, and b is non-empty. With a at 9 and a non-empty b, Y becomes a new zzasy
        // around a zzatm built from b, and b is null by the time field 3 is written. The object
        // itself changes, so b stays null afterwards, and a later write keeps Y as it is.
        if (adRequestParcel != null && adRequestParcel.a >= 9 && !TextUtils.isEmpty(this.b)) {
            this.Y = new zzasy(new zzatm(this.b));
            this.b = null;
        }
        // The value returned here is handed back in the closing call at the end, so every field
        // write must stay between the two calls.
        int a = SafeParcelWriter.a(parcel);
        // Each number ties a value to its slot in the parcel. Numbers 16, 17, 20, 27 and 41 are
        // unused, and changing or reusing a number moves that value to a different slot.
        SafeParcelWriter.a(parcel, 1, this.X);
        SafeParcelWriter.a(parcel, 2, this.a, false);
        SafeParcelWriter.a(parcel, 3, this.b, false);
        SafeParcelWriter.b(parcel, 4, this.c, false);
        SafeParcelWriter.a(parcel, 5, this.d);
        SafeParcelWriter.b(parcel, 6, this.e, false);
        SafeParcelWriter.a(parcel, 7, this.f);
        SafeParcelWriter.a(parcel, 8, this.g);
        SafeParcelWriter.a(parcel, 9, this.h);
        SafeParcelWriter.b(parcel, 10, this.i, false);
        SafeParcelWriter.a(parcel, 11, this.j);
        SafeParcelWriter.a(parcel, 12, this.k);
        SafeParcelWriter.a(parcel, 13, this.l, false);
        SafeParcelWriter.a(parcel, 14, this.m);
        SafeParcelWriter.a(parcel, 15, this.n, false);
        SafeParcelWriter.a(parcel, 18, this.o);
        SafeParcelWriter.a(parcel, 19, this.p, false);
        SafeParcelWriter.a(parcel, 21, this.q, false);
        SafeParcelWriter.a(parcel, 22, this.r);
        SafeParcelWriter.a(parcel, 23, this.s);
        SafeParcelWriter.a(parcel, 24, this.t);
        SafeParcelWriter.a(parcel, 25, this.u);
        SafeParcelWriter.a(parcel, 26, this.v);
        // Written after the wrapping step above, so a freshly built Y is the one that goes out.
        SafeParcelWriter.a(parcel, 28, this.Y, i, false);
        SafeParcelWriter.a(parcel, 29, this.w, false);
        SafeParcelWriter.a(parcel, 30, this.x, false);
        SafeParcelWriter.a(parcel, 31, this.y);
        SafeParcelWriter.a(parcel, 32, this.z);
        SafeParcelWriter.a(parcel, 33, this.A, i, false);
        SafeParcelWriter.b(parcel, 34, this.B, false);
        SafeParcelWriter.b(parcel, 35, this.C, false);
        SafeParcelWriter.a(parcel, 36, this.D);
        SafeParcelWriter.a(parcel, 37, this.E, i, false);
        SafeParcelWriter.a(parcel, 38, this.F);
        SafeParcelWriter.a(parcel, 39, this.G, false);
        SafeParcelWriter.b(parcel, 40, this.H, false);
        SafeParcelWriter.a(parcel, 42, this.I);
        SafeParcelWriter.a(parcel, 43, this.J, false);
        SafeParcelWriter.a(parcel, 44, this.K, i, false);
        SafeParcelWriter.a(parcel, 45, this.L, false);
        // M goes out as field 46, even though it is declared before v.
        SafeParcelWriter.a(parcel, 46, this.M);
        SafeParcelWriter.a(parcel, 47, this.N);
        // Z, the bundle that only the annotated constructor can set, goes out as field 48.
        SafeParcelWriter.a(parcel, 48, this.Z, false);
        SafeParcelWriter.a(parcel, 49, this.O);
        SafeParcelWriter.a(parcel, 50, this.P);
        SafeParcelWriter.a(parcel, 51, this.Q);
        SafeParcelWriter.b(parcel, 52, this.R, false);
        SafeParcelWriter.a(parcel, 53, this.S);
        SafeParcelWriter.a(parcel, 54, this.T, false);
        SafeParcelWriter.a(parcel, 55, this.U, false);
        SafeParcelWriter.a(parcel, 56, this.V);
        // Closes the object with the value taken from the opening call; a field written after this
        // line would fall outside it.
        SafeParcelWriter.a(parcel, a);
    }
}
