/*
 * Rebuilds the asset request from a parcel by walking field headers up to the object's end
 * position, keeping fields 1 to 3 as the URL and the two header arrays.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzafm implements Parcelable.Creator {
  @Override
  public final Object[] newArray(int size) {
    return new zzafl[size];
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.b(parcel);
    String url = null;
    String[] headerKeys = null;
    String[] headerValues = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.a(parcel);
      switch (SafeParcelReader.a(header)) {
        case 1:
          url = SafeParcelReader.l(parcel, header);
          break;
        case 2:
          headerKeys = SafeParcelReader.w(parcel, header);
          break;
        case 3:
          headerValues = SafeParcelReader.w(parcel, header);
          break;
        // Unknown field numbers are skipped rather than rejected, and any field that never appears
        // stays null.
        default:
          SafeParcelReader.b(parcel, header);
          break;
      }
    }
    SafeParcelReader.B(parcel, end);
    return new zzafl(url, headerKeys, headerValues);
  }
}
