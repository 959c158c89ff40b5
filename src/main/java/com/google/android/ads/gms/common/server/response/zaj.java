/*
 * Reads a zam back from a parcel by collecting three values in the loop and building the zam only
 * once the loop has finished: the version from id 1, the field name from id 2 and a nested
 * FastJsonResponse.Field from id 3.
 */
package com.google.android.ads.gms.common.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zaj implements Parcelable.Creator<zam> {
  @Override
  public final zam createFromParcel(Parcel parcel) {
    final int b = SafeParcelReader.b(parcel);

    int versionCode = 0;
    String fieldName = null;
    FastJsonResponse.Field field = null;

    while (parcel.dataPosition() < b) {
      final int a = SafeParcelReader.a(parcel);

      switch (SafeParcelReader.a(a)) {
        case 1:
          versionCode = SafeParcelReader.e(parcel, a);
          break;
        case 2:
          fieldName = SafeParcelReader.l(parcel, a);
          break;
        case 3:
          // The nested value is read through FastJsonResponse.Field.CREATOR, and ids 1 to 3 match
          // the ones zam.writeToParcel writes.
          field = SafeParcelReader.a(parcel, a, FastJsonResponse.Field.CREATOR);
          break;
        default:
          SafeParcelReader.b(parcel, a);
          break;
      }
    }

    SafeParcelReader.B(parcel, b);
    // A missing id keeps its default, so a parcel without id 3 gives a zam whose field is null.
    return new zam(versionCode, fieldName, field);
  }

  @Override
  public final zam[] newArray(int size) {
    return new zam[size];
  }
}
