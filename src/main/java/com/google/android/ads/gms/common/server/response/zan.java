/*
 * Reads a zak from a parcel: ids 1 to 3 fill the version, the zal list and the root class name.
 * The zak constructor then rebuilds its per-class field maps from that list.
 */
package com.google.android.ads.gms.common.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class zan
    implements Parcelable.Creator<zak> {

  @Override
  public final zak createFromParcel(Parcel parcel) {
    final int b = SafeParcelReader.b(parcel);

    int versionCode = 0;
    ArrayList<zal> entries = null;
    String rootClassName = null;

    while (parcel.dataPosition() < b) {
      final int a = SafeParcelReader.a(parcel);

      switch (SafeParcelReader.a(a)) {
        case 1:
          versionCode = SafeParcelReader.e(parcel, a);
          break;
        case 2:
          // Each list element is read through zal.CREATOR, which is a zao.
          entries = SafeParcelReader.c(parcel, a, zal.CREATOR);
          break;
        case 3:
          rootClassName = SafeParcelReader.l(parcel, a);
          break;
        default:
          SafeParcelReader.b(parcel, a);
          break;
      }
    }

    SafeParcelReader.B(parcel, b);
    // If id 2 never appears, entries stays null, and the zak constructor throws
    // NullPointerException when it asks the list for its size.
    return new zak(versionCode, entries, rootClassName);
  }

  @Override
  public final zak[] newArray(int size) {
    return new zak[size];
  }
}
