/*
 * Rebuilds the response object read by the cache client from a parcel, using eight numbered
 * fields: a flag, a message string, an int, body bytes, parallel header key and value arrays, a
 * second flag and a long. Fields that are absent keep their defaults of null, false or 0, and
 * unknown field numbers are skipped.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzafo implements Parcelable.Creator {
  @Override
  public final Object[] newArray(int size) {
    return new zzafn[size];
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.b(parcel);
    String errorMessage = null;
    byte[] body = null;
    String[] headerKeys = null;
    String[] headerValues = null;
    long timestamp = 0L;
    boolean hasError = false;
    int statusCode = 0;
    boolean cached = false;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.a(parcel);
      switch (SafeParcelReader.a(header)) {
        case 1:
          hasError = SafeParcelReader.c(parcel, header);
          break;
        case 2:
          errorMessage = SafeParcelReader.l(parcel, header);
          break;
        case 3:
          statusCode = SafeParcelReader.e(parcel, header);
          break;
        case 4:
          body = SafeParcelReader.o(parcel, header);
          break;
        case 5:
          headerKeys = SafeParcelReader.w(parcel, header);
          break;
        case 6:
          headerValues = SafeParcelReader.w(parcel, header);
          break;
        case 7:
          cached = SafeParcelReader.c(parcel, header);
          break;
        case 8:
          timestamp = SafeParcelReader.g(parcel, header);
          break;
        default:
          SafeParcelReader.b(parcel, header);
          break;
      }
    }
    SafeParcelReader.B(parcel, end);
    // The constructor takes its arguments in field-number order 1 through 8, which differs from
    // the order of the local declarations above.
    return new zzafn(hasError, errorMessage, statusCode, body, headerKeys, headerValues, cached, timestamp);
  }
}
