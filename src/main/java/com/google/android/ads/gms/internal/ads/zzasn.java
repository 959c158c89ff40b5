/*
 * Rebuilds a zzasm from a parcel in one pass: every value starts as a local holding its type's
 * default, the loop reads each field header, switches on its id and overwrites the matching local,
 * and the constructor then receives all locals at once. A field absent from the parcel keeps 0,
 * false or null, and if an id appears twice the later value wins. The creator holds no fields, so
 * separate calls do not affect each other.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.List;

/**
 * Creator of zzasm: reads the fields that zzasm.writeToParcel writes, by id, into the parameters
 * of its safe-parcel constructor (which follow the id order), and skips any other id.
 */
public final class zzasn implements Parcelable.Creator<zzasm> {
    @Override
    public zzasm createFromParcel(Parcel parcel) {
        // Defaults for ids the parcel may not contain: an absent id 1 leaves field1 at 0 and an
        // absent id 2 leaves field2 null.
        int field1 = 0;
        String field2 = null;
        String field3 = null;
        List<String> field4 = null;
        int field5 = 0;
        List<String> field6 = null;
        long field7 = 0;
        boolean field8 = false;
        long field9 = 0;
        List<String> field10 = null;
        long field11 = 0;
        int field12 = 0;
        String field13 = null;
        long field14 = 0;
        String field15 = null;
        boolean field18 = false;
        String field19 = null;
        String field21 = null;
        boolean field22 = false;
        boolean field23 = false;
        boolean field24 = false;
        boolean field25 = false;
        boolean field26 = false;
        zzasy field28 = null;
        String field29 = null;
        String field30 = null;
        boolean field31 = false;
        boolean field32 = false;
        zzawd field33 = null;
        List<String> field34 = null;
        List<String> field35 = null;
        boolean field36 = false;
        zzaso field37 = null;
        boolean field38 = false;
        String field39 = null;
        List<String> field40 = null;
        boolean field42 = false;
        String field43 = null;
        zzawo field44 = null;
        String field45 = null;
        boolean field46 = false;
        boolean field47 = false;
        Bundle field48 = null;
        boolean field49 = false;
        int field50 = 0;
        boolean field51 = false;
        List<String> field52 = null;
        boolean field53 = false;
        String field54 = null;
        String field55 = null;
        boolean field56 = false;
        // Reads this object's header and returns the position where its data stops; nested objects
        // read inside the loop end before it.
        int end = SafeParcelReader.b(parcel);
        // Runs until every field of this object is consumed; each branch must advance the
        // position, or the loop would never reach end.
        while (parcel.dataPosition() < end) {
            // The header of the next field, holding its id and size; it is passed on to the read
            // call so the read knows how far to go.
            int header = SafeParcelReader.a(parcel);
            // Dispatches on the id taken from the header, so fields may arrive in any order.
            switch (SafeParcelReader.a(header)) {
                case 1:
                    // The read call matches the local's type: e for int, g for long, c for
                    // boolean, l for String, y for a list of Strings, n for a Bundle, and a with a
                    // creator for nested objects.
                    field1 = SafeParcelReader.e(parcel, header);
                    break;
                case 2:
                    field2 = SafeParcelReader.l(parcel, header);
                    break;
                case 3:
                    field3 = SafeParcelReader.l(parcel, header);
                    break;
                case 4:
                    // A list of Strings; it stays null when id 4 is absent.
                    field4 = SafeParcelReader.y(parcel, header);
                    break;
                case 5:
                    field5 = SafeParcelReader.e(parcel, header);
                    break;
                case 6:
                    field6 = SafeParcelReader.y(parcel, header);
                    break;
                case 7:
                    // A long; absent, it stays 0.
                    field7 = SafeParcelReader.g(parcel, header);
                    break;
                case 8:
                    field8 = SafeParcelReader.c(parcel, header);
                    break;
                case 9:
                    field9 = SafeParcelReader.g(parcel, header);
                    break;
                case 10:
                    field10 = SafeParcelReader.y(parcel, header);
                    break;
                case 11:
                    field11 = SafeParcelReader.g(parcel, header);
                    break;
                case 12:
                    field12 = SafeParcelReader.e(parcel, header);
                    break;
                case 13:
                    field13 = SafeParcelReader.l(parcel, header);
                    break;
                case 14:
                    field14 = SafeParcelReader.g(parcel, header);
                    break;
                case 15:
                    field15 = SafeParcelReader.l(parcel, header);
                    break;
                case 18:
                    field18 = SafeParcelReader.c(parcel, header);
                    break;
                case 19:
                    field19 = SafeParcelReader.l(parcel, header);
                    break;
                case 21:
                    field21 = SafeParcelReader.l(parcel, header);
                    break;
                case 22:
                    field22 = SafeParcelReader.c(parcel, header);
                    break;
                case 23:
                    field23 = SafeParcelReader.c(parcel, header);
                    break;
                case 24:
                    field24 = SafeParcelReader.c(parcel, header);
                    break;
                case 25:
                    field25 = SafeParcelReader.c(parcel, header);
                    break;
                case 26:
                    field26 = SafeParcelReader.c(parcel, header);
                    break;
                case 28:
                    // Rebuilds only the zzasy holder, which carries a pipe's read end; the value
                    // inside is read later through its a(creator) and only once, since that call
                    // closes the pipe.
                    field28 = SafeParcelReader.a(parcel, header, zzasy.CREATOR);
                    break;
                case 29:
                    field29 = SafeParcelReader.l(parcel, header);
                    break;
                case 30:
                    field30 = SafeParcelReader.l(parcel, header);
                    break;
                case 31:
                    field31 = SafeParcelReader.c(parcel, header);
                    break;
                case 32:
                    field32 = SafeParcelReader.c(parcel, header);
                    break;
                case 33:
                    field33 = SafeParcelReader.a(parcel, header, zzawd.CREATOR);
                    break;
                case 34:
                    field34 = SafeParcelReader.y(parcel, header);
                    break;
                case 35:
                    field35 = SafeParcelReader.y(parcel, header);
                    break;
                case 36:
                    field36 = SafeParcelReader.c(parcel, header);
                    break;
                case 37:
                    // zzaso's creator reads no field and skips whatever the nested object holds,
                    // so this only yields an empty zzaso.
                    field37 = SafeParcelReader.a(parcel, header, zzaso.CREATOR);
                    break;
                case 38:
                    field38 = SafeParcelReader.c(parcel, header);
                    break;
                case 39:
                    field39 = SafeParcelReader.l(parcel, header);
                    break;
                case 40:
                    field40 = SafeParcelReader.y(parcel, header);
                    break;
                case 42:
                    field42 = SafeParcelReader.c(parcel, header);
                    break;
                case 43:
                    field43 = SafeParcelReader.l(parcel, header);
                    break;
                case 44:
                    field44 = SafeParcelReader.a(parcel, header, zzawo.CREATOR);
                    break;
                case 45:
                    field45 = SafeParcelReader.l(parcel, header);
                    break;
                case 46:
                    field46 = SafeParcelReader.c(parcel, header);
                    break;
                case 47:
                    field47 = SafeParcelReader.c(parcel, header);
                    break;
                case 48:
                    // The only Bundle in the response, read with n.
                    field48 = SafeParcelReader.n(parcel, header);
                    break;
                case 49:
                    field49 = SafeParcelReader.c(parcel, header);
                    break;
                case 50:
                    field50 = SafeParcelReader.e(parcel, header);
                    break;
                case 51:
                    field51 = SafeParcelReader.c(parcel, header);
                    break;
                case 52:
                    field52 = SafeParcelReader.y(parcel, header);
                    break;
                case 53:
                    field53 = SafeParcelReader.c(parcel, header);
                    break;
                case 54:
                    field54 = SafeParcelReader.l(parcel, header);
                    break;
                case 55:
                    field55 = SafeParcelReader.l(parcel, header);
                    break;
                case 56:
                    field56 = SafeParcelReader.c(parcel, header);
                    break;
                default:
                    // Ids with no case, such as 16, 17, 20, 27 and 41, or any above 56, are
                    // skipped by their size, so data added by another writer does not break
                    // reading.
                    SafeParcelReader.b(parcel, header);
            }
        }
        // Takes the end found at the start and runs once the loop has consumed every field of this
        // object.
        SafeParcelReader.B(parcel, end);
        // The 51 arguments follow ascending id order with 16, 17, 20, 27 and 41 left out, so a new
        // id needs a local, a case and a parameter at the same place.
        return new zzasm(field1, field2, field3, field4, field5, field6, field7, field8, field9,
                field10, field11, field12, field13, field14, field15, field18, field19, field21,
                field22, field23, field24, field25, field26, field28, field29, field30, field31,
                field32, field33, field34, field35, field36, field37, field38, field39, field40,
                field42, field43, field44, field45, field46, field47, field48, field49, field50,
                field51, field52, field53, field54, field55, field56);
    }

    @Override
    public zzasm[] newArray(int size) {
        // Required by Parcelable.Creator to build typed arrays of zzasm; the slots start null.
        return new zzasm[size];
    }
}
