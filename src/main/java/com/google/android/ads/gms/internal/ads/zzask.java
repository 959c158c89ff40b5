/*
 * Rebuilds a zzasi from a parcel in the safe-parcel layout. The value from
 * SafeParcelReader.b(parcel) bounds a loop that reads one header per pass, takes a field number
 * from it, and stores that field's payload in the local variable matched to that number. Fields
 * that never appear keep their starting value of 0, 0.0f, false or null, so a parcel that lacks
 * some fields still yields an object. After the loop, the collected values go to the zzasi
 * constructor in a fixed order that does not follow the field numbers.
 */
package com.google.android.ads.gms.internal.ads;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Creator for zzasi: createFromParcel reads one instance, and newArray supplies arrays sized for
 * them.
 */
public final class zzask implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        // The array is really a zzasi[] behind the Object[] signature, so storing anything other
        // than a zzasi in it throws ArrayStoreException; every slot starts null.
        return new zzasi[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Its result serves only as the end position: the loop stops once dataPosition reaches it,
        // and the same value goes to B after the loop.
        int validateObjectHeader = SafeParcelReader.b(parcel);
        // Each local starts at the value zzasi receives when its field is absent. If a field
        // number appears twice, the last value read wins, because each case simply overwrites its
        // local.
        int i = 0;
        Bundle bundle = null;
        zzwb adRequestParcel2 = null;
        zzwf adSizeParcel = null;
        String str = null;
        ApplicationInfo applicationInfo = null;
        PackageInfo packageInfo = null;
        String str2 = null;
        String str3 = null;
        String str4 = null;
        zzbbi taskRunner = null;
        Bundle bundle2 = null;
        int i3 = 0;
        ArrayList<String> arrayList = null;
        Bundle bundle3 = null;
        boolean z = false;
        int i4 = 0;
        int i5 = 0;
        float f = 0.0f;
        String str5 = null;
        long j2 = 0;
        String str6 = null;
        ArrayList<String> arrayList2 = null;
        String str7 = null;
        ArrayList<String> arrayList3 = null;
        String str8 = null;
        zzacp nativeAdOptionsParcel = null;
        long j3 = 0;
        String str9 = null;
        float f2 = 0.0f;
        int i6 = 0;
        int i7 = 0;
        boolean z2 = false;
        boolean z3 = false;
        boolean z4 = false;
        String str10 = null;
        String str11 = null;
        boolean z5 = false;
        int i8 = 0;
        // The digits in these names do not follow the fields: bundle4 comes from field 44, bundle6
        // from field 48, and bundle5 from field 65.
        Bundle bundle4 = null;
        Bundle bundle6 = null;
        zzyv adWebViewParcel = null;
        boolean z6 = false;
        // The same holds for the strings: str13 is field 50, str14 is field 51, and str15 is field
        // 49.
        String str13 = null;
        boolean z7 = false;
        String str14 = null;
        String str15 = null;
        ArrayList<Integer> arrayList5 = null;
        String str16 = null;
        ArrayList<String> arrayList6 = null;
        int i9 = 0;
        boolean z9 = false;
        boolean z10 = false;
        boolean z11 = false;
        ArrayList<String> arrayList7 = null;
        String str17 = null;
        zzafz contentInfoParcel = null;
        String str18 = null;
        Bundle bundle5 = null;
        // Fields may arrive in any order. Each pass handles exactly one header and its payload, so
        // every branch must move dataPosition past that payload, or the loop would keep reading
        // the same spot.
        while (parcel.dataPosition() < validateObjectHeader) {
            // The switch key is taken from this header with a(readObjectHeader), and the whole
            // header is still passed to each read call that follows.
            int readObjectHeader = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(readObjectHeader)) {
                // Field 1 lands in i, which is the first argument to the zzasi constructor.
                case 1:
                    i = SafeParcelReader.e(parcel, readObjectHeader);
                    break;
                case 2:
                    bundle = SafeParcelReader.n(parcel, readObjectHeader);
                    break;
                case 3:
                    // Each nested object is read by passing its own class's CREATOR, so the layout
                    // of zzwb, zzwf and the other nested types is handled by their creators, not
                    // here.
                    adRequestParcel2 = SafeParcelReader.a(parcel, readObjectHeader, zzwb.CREATOR);
                    break;
                case 4:
                    adSizeParcel = SafeParcelReader.a(parcel, readObjectHeader, zzwf.CREATOR);
                    break;
                case 5:
                    str = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 6:
                    applicationInfo = SafeParcelReader.a(parcel, readObjectHeader, ApplicationInfo.CREATOR);
                    break;
                case 7:
                    packageInfo = SafeParcelReader.a(parcel, readObjectHeader, PackageInfo.CREATOR);
                    break;
                case 8:
                    str2 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 9:
                    str3 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 10:
                    str4 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 11:
                    taskRunner = SafeParcelReader.a(parcel, readObjectHeader, zzbbi.CREATOR);
                    break;
                case 12:
                    bundle2 = SafeParcelReader.n(parcel, readObjectHeader);
                    break;
                case 13:
                    i3 = SafeParcelReader.e(parcel, readObjectHeader);
                    break;
                case 14:
                    // Fields 14, 27, 30, 55 and 60 are read with y into ArrayList<String> locals.
                    // Field 53 alone is read with x and kept as an ArrayList<Integer>.
                    arrayList = SafeParcelReader.y(parcel, readObjectHeader);
                    break;
                case 15:
                    bundle3 = SafeParcelReader.n(parcel, readObjectHeader);
                    break;
                case 16:
                    z = SafeParcelReader.c(parcel, readObjectHeader);
                    break;
                // Field numbers 17, 22, 23 and 24, and any number without its own case (such as 32
                // or 62), go to b(parcel, readObjectHeader) and leave no value behind.
                case 17:
                case 22:
                case 23:
                case 24:
                default:
                    SafeParcelReader.b(parcel, readObjectHeader);
                    break;
                // Cases placed after the default branch still match normally, because a switch
                // selects by label, not by the position of the branch.
                case 18:
                    i4 = SafeParcelReader.e(parcel, readObjectHeader);
                    break;
                case 19:
                    i5 = SafeParcelReader.e(parcel, readObjectHeader);
                    break;
                case 20:
                    // Fields 20 and 34 are floats and are read with i into f and f2.
                    f = SafeParcelReader.i(parcel, readObjectHeader);
                    break;
                case 21:
                    str5 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 25:
                    // Fields 25 and 31 are longs and are kept in j2 and j3.
                    j2 = SafeParcelReader.g(parcel, readObjectHeader);
                    break;
                case 26:
                    str6 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 27:
                    arrayList2 = SafeParcelReader.y(parcel, readObjectHeader);
                    break;
                case 28:
                    str7 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 29:
                    nativeAdOptionsParcel = SafeParcelReader.a(parcel, readObjectHeader, zzacp.CREATOR);
                    break;
                case 30:
                    arrayList3 = SafeParcelReader.y(parcel, readObjectHeader);
                    break;
                case 31:
                    j3 = SafeParcelReader.g(parcel, readObjectHeader);
                    break;
                case 33:
                    str8 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 34:
                    f2 = SafeParcelReader.i(parcel, readObjectHeader);
                    break;
                case 35:
                    i6 = SafeParcelReader.e(parcel, readObjectHeader);
                    break;
                case 36:
                    i7 = SafeParcelReader.e(parcel, readObjectHeader);
                    break;
                case 37:
                    z2 = SafeParcelReader.c(parcel, readObjectHeader);
                    break;
                case 38:
                    z3 = SafeParcelReader.c(parcel, readObjectHeader);
                    break;
                case 39:
                    str9 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 40:
                    // Field 40 lands in z4, which the constructor takes right after f2 (field 34)
                    // and before i6 (field 35), not in field order.
                    z4 = SafeParcelReader.c(parcel, readObjectHeader);
                    break;
                case 41:
                    str10 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 42:
                    // Field 42 goes to z9, which is passed between str10 (field 41) and i8 (field
                    // 43).
                    z9 = SafeParcelReader.c(parcel, readObjectHeader);
                    break;
                case 43:
                    i8 = SafeParcelReader.e(parcel, readObjectHeader);
                    break;
                case 44:
                    bundle4 = SafeParcelReader.n(parcel, readObjectHeader);
                    break;
                case 45:
                    str11 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 46:
                    adWebViewParcel = SafeParcelReader.a(parcel, readObjectHeader, zzyv.CREATOR);
                    break;
                case 47:
                    z5 = SafeParcelReader.c(parcel, readObjectHeader);
                    break;
                case 48:
                    bundle6 = SafeParcelReader.n(parcel, readObjectHeader);
                    break;
                case 49:
                    // Field 49 is str15, yet the constructor takes it before str13 and str14
                    // (fields 50 and 51).
                    str15 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 50:
                    str13 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 51:
                    str14 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 52:
                    z6 = SafeParcelReader.c(parcel, readObjectHeader);
                    break;
                case 53:
                    arrayList5 = SafeParcelReader.x(parcel, readObjectHeader);
                    break;
                case 54:
                    str16 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 55:
                    arrayList6 = SafeParcelReader.y(parcel, readObjectHeader);
                    break;
                case 56:
                    i9 = SafeParcelReader.e(parcel, readObjectHeader);
                    break;
                case 57:
                    z10 = SafeParcelReader.c(parcel, readObjectHeader);
                    break;
                case 58:
                    z11 = SafeParcelReader.c(parcel, readObjectHeader);
                    break;
                case 59:
                    z7 = SafeParcelReader.c(parcel, readObjectHeader);
                    break;
                case 60:
                    arrayList7 = SafeParcelReader.y(parcel, readObjectHeader);
                    break;
                case 61:
                    str17 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 63:
                    contentInfoParcel = SafeParcelReader.a(parcel, readObjectHeader, zzafz.CREATOR);
                    break;
                case 64:
                    str18 = SafeParcelReader.l(parcel, readObjectHeader);
                    break;
                case 65:
                    bundle5 = SafeParcelReader.n(parcel, readObjectHeader);
                    break;
            }
        }
        // Runs once, after the loop and before the object is built, with the same end position
        // taken at the start.
        SafeParcelReader.B(parcel, validateObjectHeader);
        // Only argument order ties each value to its zzasi parameter. For example, z4 from field
        // 40 sits thirtieth, right after f2 from field 34, and str15 from field 49 comes before
        // str13 from field 50. Moving an argument hands its value to another parameter, and
        // swapping two neighbours of the same type would still compile.
        return new zzasi(i, bundle, adRequestParcel2, adSizeParcel, str, applicationInfo, packageInfo, str2, str3, str4, taskRunner, bundle2, i3, arrayList, bundle3, z, i4, i5, f, str5, j2, str6, arrayList2, str7, nativeAdOptionsParcel, arrayList3, j3, str8, f2, z4, i6, i7, z2, z3, str9, str10, z9, i8, bundle4, str11, adWebViewParcel, z5, bundle6, str15, str13, str14, z6, arrayList5, str16, arrayList6, i9, z10, z11, z7, arrayList7, str17, contentInfoParcel, str18, bundle5);
    }
}
