/*
 * Reads a SafeParcelResponse from a parcel: id 1 gives the version, id 2 a nested Parcel value and
 * id 3 the zak field mapping. All three are passed to the SafeParcelResponse constructor after the
 * loop ends.
 */
package com.google.android.ads.gms.common.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zap implements Parcelable.Creator<SafeParcelResponse> {
  @Override
  public final SafeParcelResponse createFromParcel(Parcel parcel) {
    final int b = SafeParcelReader.b(parcel);

    int versionCode = 0;
    Parcel dataParcel = null;
    zak fieldMappingDictionary = null;

    while (parcel.dataPosition() < b) {
      final int a = SafeParcelReader.a(parcel);

      switch (SafeParcelReader.a(a)) {
        case 1:
          versionCode = SafeParcelReader.e(parcel, a);
          break;
        case 2:
          // The nested Parcel comes from SafeParcelReader.z, unlike the object-valued entries
          // elsewhere in this package, which are read through a CREATOR.
          dataParcel = SafeParcelReader.z(parcel, a);
          break;
        case 3:
          // The mapping is read through zak.CREATOR, which is a zan, so the rebuilt zak has
          // already called a() on its Fields before it reaches this line.
          fieldMappingDictionary = SafeParcelReader.a(parcel, a, zak.CREATOR);
          break;
        default:
          SafeParcelReader.b(parcel, a);
          break;
      }
    }

    SafeParcelReader.B(parcel, b);
    // When their ids are absent, dataParcel and fieldMappingDictionary are null and reach the
    // constructor as null.
    return new SafeParcelResponse(versionCode, dataParcel, fieldMappingDictionary);
  }

  @Override
  public final SafeParcelResponse[] newArray(int size) {
    return new SafeParcelResponse[size];
  }
}
