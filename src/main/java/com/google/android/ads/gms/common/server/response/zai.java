/*
 * Rebuilds a FastJsonResponse.Field from a Parcel for Android's Parcelable machinery.
 * createFromParcel loops while the parcel's position is below the bound b and picks a case from
 * the number that SafeParcelReader.a(a) returns. Each case stores one value in a local, and the
 * nine-argument Field constructor runs only after the loop ends.
 */
package com.google.android.ads.gms.common.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.server.converter.ConverterWrapper;

public final class zai implements Parcelable.Creator<FastJsonResponse.Field> {
  @Override
  public final FastJsonResponse.Field createFromParcel(Parcel parcel) {
    final int b = SafeParcelReader.b(parcel);

    // Each local starts at false, 0 or null and keeps that value when the parcel has no entry for
    // its id, so a parcel carrying only id 1 yields a Field whose other eight arguments are all
    // defaults.
    boolean typeInArray = false;
    boolean typeOutArray = false;
    int safeParcelableFieldId = 0;
    int typeOut = 0;
    int typeIn = 0;
    int versionCode = 0;
    String outputFieldName = null;
    String concreteTypeName = null;
    ConverterWrapper converterWrapper = null;

    while (parcel.dataPosition() < b) {
      final int a = SafeParcelReader.a(parcel);

      switch (SafeParcelReader.a(a)) {
        case 1:
          versionCode = SafeParcelReader.e(parcel, a);
          break;
        case 2:
          typeIn = SafeParcelReader.e(parcel, a);
          break;
        case 3:
          typeInArray = SafeParcelReader.c(parcel, a);
          break;
        case 4:
          typeOut = SafeParcelReader.e(parcel, a);
          break;
        case 5:
          typeOutArray = SafeParcelReader.c(parcel, a);
          break;
        case 6:
          outputFieldName = SafeParcelReader.l(parcel, a);
          break;
        case 7:
          safeParcelableFieldId = SafeParcelReader.e(parcel, a);
          break;
        case 8:
          concreteTypeName = SafeParcelReader.l(parcel, a);
          break;
        case 9:
          converterWrapper = SafeParcelReader.a(parcel, a, ConverterWrapper.CREATOR);
          break;
        // Ids outside 1 to 9 go to SafeParcelReader.b(parcel, a) and change no local.
        default:
          SafeParcelReader.b(parcel, a);
          break;
      }
    }

    SafeParcelReader.B(parcel, b);
    // Arguments are passed in id order, 1 through 9, so a new id needs both a case above and an
    // argument in the matching position.
    return new FastJsonResponse.Field<>(versionCode, typeIn, typeInArray, typeOut, typeOutArray,
        outputFieldName, safeParcelableFieldId, concreteTypeName, converterWrapper);
  }

  @Override
  public final FastJsonResponse.Field[] newArray(int size) {
    // Gives an array of size null slots, which Parcelable.Creator uses when reading typed arrays.
    return new FastJsonResponse.Field[size];
  }
}
