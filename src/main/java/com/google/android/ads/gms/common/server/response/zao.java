/*
 * Reads a zal from a parcel, collecting the version, the class name and the list of zam pairs by
 * ids 1 to 3, and calls the annotated zal constructor once the loop ends.
 */
package com.google.android.ads.gms.common.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class zao implements Parcelable.Creator<zal> {
  @Override
  public final zal createFromParcel(Parcel parcel) {
    final int b = SafeParcelReader.b(parcel);

    int versionCode = 0;
    String className = null;
    ArrayList<zam> fieldMapPairs = null;

    while (parcel.dataPosition() < b) {
      final int a = SafeParcelReader.a(parcel);

      switch (SafeParcelReader.a(a)) {
        case 1:
          versionCode = SafeParcelReader.e(parcel, a);
          break;
        case 2:
          className = SafeParcelReader.l(parcel, a);
          break;
        case 3:
          // Each element is read through zam.CREATOR, which is a zaj.
          fieldMapPairs = SafeParcelReader.c(parcel, a, zam.CREATOR);
          break;
        default:
          SafeParcelReader.b(parcel, a);
          break;
      }
    }

    SafeParcelReader.B(parcel, b);
    // A parcel without id 3 gives a zal whose list is null, and zak's constructor then throws when
    // it reads entry.b.size().
    return new zal(versionCode, className, fieldMapPairs);
  }

  @Override
  public final zal[] newArray(int size) {
    return new zal[size];
  }
}
