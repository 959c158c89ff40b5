/*
 * Holds the request's values in final fields that only the constructor sets, and writeToParcel
 * serializes them as one safe-parcel object. Each value goes out under a numeric id, and nested
 * parcelables are written with the caller's flags, all inside a header whose length tells a reader
 * where the object ends. Only the field a is public; the others leave this class only through the
 * parcel. Ids climb from 1 to 65 with gaps, and the reading side must expect the same id for each
 * value.
 */
package com.google.android.ads.gms.internal.ads;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

/**
 * The information an ad request travels with to the ad service: the request and slot, the app and
 * its package, the device's settings and the options of the request; read by zzask.
 */
public final class zzasi extends AbstractSafeParcelable {
    /**
     * Android looks up a Parcelable's creator through a public static field with exactly this
     * name, so renaming it would stop the class from being rebuilt from a parcel.
     */
    public static final Parcelable.Creator<zzasi> CREATOR = new zzask();

    /**
     * Written first, under id 1; it is the one field other code can read directly.
     */
    public final int a;
    private final Bundle field2;
    private final zzwb adRequest;
    private final zzwf adSize;
    private final String field5;
    private final ApplicationInfo applicationInfo;
    private final PackageInfo packageInfo;
    private final String field8;
    private final String field9;
    private final String field10;
    private final zzbbi taskRunner;
    private final Bundle field12;
    private final int field13;
    private final ArrayList<String> field14;
    private final Bundle field15;
    private final boolean field16;
    private final int field18;
    private final int field19;
    private final float field20;
    private final String field21;
    private final long field25;
    private final String field26;
    private final ArrayList<String> field27;
    private final String field28;
    private final zzacp nativeAdOptions;
    private final ArrayList<String> field30;
    private final long field31;
    private final String field33;
    private final float field34;
    /**
     * Declared, and passed to the constructor, between field34 and field35, yet written under id
     * 40; the id given to the writer, not the declaration order, decides where a value lands.
     */
    private final boolean field40;
    private final int field35;
    private final int field36;
    private final boolean field37;
    private final boolean field38;
    private final String field39;
    private final String field41;
    private final boolean field42;
    private final int field43;
    private final Bundle field44;
    private final String field45;
    private final zzyv adWebView;
    private final boolean field47;
    private final Bundle field48;
    private final String field49;
    private final String field50;
    private final String field51;
    private final boolean field52;
    private final ArrayList<Integer> field53;
    private final String field54;
    private final ArrayList<String> field55;
    private final int field56;
    private final boolean field57;
    private final boolean field58;
    private final boolean field59;
    private final ArrayList<String> field60;
    private final String field61;
    private final zzafz contentInfo;
    private final String field64;
    private final Bundle field65;

    /**
     * Takes every value in declaration order, and many neighbours share a type, such as field8,
     * field9 and field10 as three Strings or field18 and field19 as two ints. Swapping two of
     * these compiles without complaint and silently exchanges the values in the parcel, so a
     * caller must follow this order exactly.
     */
    public zzasi(int a, Bundle field2, zzwb adRequest, zzwf adSize, String field5,
            ApplicationInfo applicationInfo, PackageInfo packageInfo, String field8, String field9,
            String field10, zzbbi taskRunner, Bundle field12, int field13,
            ArrayList<String> field14, Bundle field15, boolean field16, int field18, int field19,
            float field20, String field21, long field25, String field26, ArrayList<String> field27,
            String field28, zzacp nativeAdOptions, ArrayList<String> field30, long field31,
            String field33, float field34, boolean field40, int field35, int field36,
            boolean field37, boolean field38, String field39, String field41, boolean field42,
            int field43, Bundle field44, String field45, zzyv adWebView, boolean field47,
            Bundle field48, String field49, String field50, String field51, boolean field52,
            ArrayList<Integer> field53, String field54, ArrayList<String> field55, int field56,
            boolean field57, boolean field58, boolean field59, ArrayList<String> field60,
            String field61, zzafz contentInfo, String field64, Bundle field65) {
        this.a = a;
        this.field2 = field2;
        this.adRequest = adRequest;
        this.adSize = adSize;
        this.field5 = field5;
        this.applicationInfo = applicationInfo;
        this.packageInfo = packageInfo;
        this.field8 = field8;
        this.field9 = field9;
        this.field10 = field10;
        this.taskRunner = taskRunner;
        this.field12 = field12;
        this.field13 = field13;
        this.field14 = field14;
        this.field15 = field15;
        this.field16 = field16;
        this.field18 = field18;
        this.field19 = field19;
        this.field20 = field20;
        this.field21 = field21;
        this.field25 = field25;
        this.field26 = field26;
        this.field27 = field27;
        this.field28 = field28;
        this.nativeAdOptions = nativeAdOptions;
        this.field30 = field30;
        this.field31 = field31;
        this.field33 = field33;
        this.field34 = field34;
        this.field40 = field40;
        this.field35 = field35;
        this.field36 = field36;
        this.field37 = field37;
        this.field38 = field38;
        this.field39 = field39;
        this.field41 = field41;
        this.field42 = field42;
        this.field43 = field43;
        this.field44 = field44;
        this.field45 = field45;
        this.adWebView = adWebView;
        this.field47 = field47;
        this.field48 = field48;
        this.field49 = field49;
        this.field50 = field50;
        this.field51 = field51;
        this.field52 = field52;
        this.field53 = field53;
        this.field54 = field54;
        this.field55 = field55;
        this.field56 = field56;
        this.field57 = field57;
        this.field58 = field58;
        this.field59 = field59;
        this.field60 = field60;
        this.field61 = field61;
        this.contentInfo = contentInfo;
        this.field64 = field64;
        this.field65 = field65;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Opens the object header and keeps its position; the closing call at the end fills in the
        // length, which a reader uses to stop at this object's end and skip it if unread.
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.a);
        // Bundles, Strings and lists take a trailing false, while primitives such as the int above
        // take no such argument.
        SafeParcelWriter.a(parcel, 2, this.field2, false);
        // Nested parcelables receive the same flags this call was given, so a flag set by the
        // caller also reaches the objects written inside.
        SafeParcelWriter.a(parcel, 3, this.adRequest, flags, false);
        SafeParcelWriter.a(parcel, 4, this.adSize, flags, false);
        SafeParcelWriter.a(parcel, 5, this.field5, false);
        SafeParcelWriter.a(parcel, 6, this.applicationInfo, flags, false);
        SafeParcelWriter.a(parcel, 7, this.packageInfo, flags, false);
        SafeParcelWriter.a(parcel, 8, this.field8, false);
        SafeParcelWriter.a(parcel, 9, this.field9, false);
        SafeParcelWriter.a(parcel, 10, this.field10, false);
        SafeParcelWriter.a(parcel, 11, this.taskRunner, flags, false);
        SafeParcelWriter.a(parcel, 12, this.field12, false);
        SafeParcelWriter.a(parcel, 13, this.field13);
        // String lists go through b, not a, which keeps them apart from the Integer list written
        // under id 53.
        SafeParcelWriter.b(parcel, 14, this.field14, false);
        SafeParcelWriter.a(parcel, 15, this.field15, false);
        SafeParcelWriter.a(parcel, 16, this.field16);
        // No id 17 is written; ids 22 to 24 and 32 are skipped below as well, so a value set on
        // those ids by another writer would not come from here.
        SafeParcelWriter.a(parcel, 18, this.field18);
        SafeParcelWriter.a(parcel, 19, this.field19);
        SafeParcelWriter.a(parcel, 20, this.field20);
        SafeParcelWriter.a(parcel, 21, this.field21, false);
        SafeParcelWriter.a(parcel, 25, this.field25);
        SafeParcelWriter.a(parcel, 26, this.field26, false);
        SafeParcelWriter.b(parcel, 27, this.field27, false);
        SafeParcelWriter.a(parcel, 28, this.field28, false);
        SafeParcelWriter.a(parcel, 29, this.nativeAdOptions, flags, false);
        SafeParcelWriter.b(parcel, 30, this.field30, false);
        SafeParcelWriter.a(parcel, 31, this.field31);
        SafeParcelWriter.a(parcel, 33, this.field33, false);
        SafeParcelWriter.a(parcel, 34, this.field34);
        SafeParcelWriter.a(parcel, 35, this.field35);
        SafeParcelWriter.a(parcel, 36, this.field36);
        SafeParcelWriter.a(parcel, 37, this.field37);
        SafeParcelWriter.a(parcel, 38, this.field38);
        SafeParcelWriter.a(parcel, 39, this.field39, false);
        // Ids are written in ascending order here, so field40 comes out between 39 and 41 even
        // though it sits elsewhere in the fields.
        SafeParcelWriter.a(parcel, 40, this.field40);
        SafeParcelWriter.a(parcel, 41, this.field41, false);
        SafeParcelWriter.a(parcel, 42, this.field42);
        SafeParcelWriter.a(parcel, 43, this.field43);
        SafeParcelWriter.a(parcel, 44, this.field44, false);
        SafeParcelWriter.a(parcel, 45, this.field45, false);
        SafeParcelWriter.a(parcel, 46, this.adWebView, flags, false);
        SafeParcelWriter.a(parcel, 47, this.field47);
        SafeParcelWriter.a(parcel, 48, this.field48, false);
        SafeParcelWriter.a(parcel, 49, this.field49, false);
        SafeParcelWriter.a(parcel, 50, this.field50, false);
        SafeParcelWriter.a(parcel, 51, this.field51, false);
        SafeParcelWriter.a(parcel, 52, this.field52);
        // The only list of Integers, written with a rather than the b used for String lists.
        SafeParcelWriter.a(parcel, 53, this.field53, false);
        SafeParcelWriter.a(parcel, 54, this.field54, false);
        SafeParcelWriter.b(parcel, 55, this.field55, false);
        SafeParcelWriter.a(parcel, 56, this.field56);
        SafeParcelWriter.a(parcel, 57, this.field57);
        SafeParcelWriter.a(parcel, 58, this.field58);
        SafeParcelWriter.a(parcel, 59, this.field59);
        SafeParcelWriter.b(parcel, 60, this.field60, false);
        SafeParcelWriter.a(parcel, 61, this.field61, false);
        // Id 62 is skipped, so contentInfo goes out under 63.
        SafeParcelWriter.a(parcel, 63, this.contentInfo, flags, false);
        SafeParcelWriter.a(parcel, 64, this.field64, false);
        SafeParcelWriter.a(parcel, 65, this.field65, false);
        // Closes the header opened at the start; without this call the stored length would be
        // wrong and a reader could not find where the object ends.
        SafeParcelWriter.a(parcel, start);
    }
}

