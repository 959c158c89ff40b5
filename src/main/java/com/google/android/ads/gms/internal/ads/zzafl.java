/*
 * Carries a URL plus parallel arrays of header names and values across a Binder boundary as a
 * safe-parcelable object. The static method a flattens a request's header map into the two arrays.
 * writeToParcel stores the three values as fields 1 to 3, which the companion creator reads back
 * by the same field numbers.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;

import java.util.Map;

/**
 * Request for fetching assets.
 */
@SafeParcelable.Class
@zzark
public final class zzafl extends AbstractSafeParcelable {

    public static final Parcelable.Creator<zzafl> CREATOR = new zzafm();

    @SafeParcelable.Field
    private final String a;

    @SafeParcelable.Field
    private final String[] b;

    @SafeParcelable.Field
    private final String[] c;

  @SafeParcelable.Constructor
  zzafl(@SafeParcelable.Param String url,  @SafeParcelable.Param String[] headerKeys,  @SafeParcelable.Param String[] headerValues)
  {
    this.a = url;
    this.b = headerKeys;
    this.c = headerValues;
  }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
      // Field numbers 1, 2 and 3 must match the cases in the creator's read loop, and the position
      // returned here is handed to the closing call so the object's header can be finished.
      int start = SafeParcelWriter.a(parcel);
      SafeParcelWriter.a(parcel, 1, this.a, false);
      SafeParcelWriter.a(parcel, 2, b, false);
      SafeParcelWriter.a(parcel, 3, c, false);
      SafeParcelWriter.a(parcel, start);
    }

    /**
     * Converts a {@link zzr} into a {@link zzafl}.
     */
    public static zzafl a(zzr request) throws zza {
        Map<String, String> headers = request.b();
        String[] headerKeys = new String[headers.size()];
        String[] headerValues = new String[headers.size()];

        // Entries are copied in the map's iteration order, so index i of the key array pairs with
        // index i of the value array; an empty map gives two zero-length arrays.
        int i = 0;
        for (Map.Entry<String, String> header : headers.entrySet()) {
          headerKeys[i] = header.getKey();
          headerValues[i] = header.getValue();
          i++;
        }

        return new zzafl(request.e(), headerKeys, headerValues);
    }
}
