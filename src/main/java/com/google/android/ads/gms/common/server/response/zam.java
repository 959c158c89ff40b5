/*
 * Carries one field name and its FastJsonResponse.Field as a parcelable pair, the element type of
 * zal's list. zaj reads it back using the same ids 1 to 3 that writeToParcel uses.
 */
package com.google.android.ads.gms.common.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.ShowFirstParty;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;

@ShowFirstParty
@SafeParcelable.Class
public final class zam extends AbstractSafeParcelable {

  public static final Parcelable.Creator<zam> CREATOR =
      new zaj();

  @SafeParcelable.VersionField
  private final int c;             // Internal version of this object.
  @SafeParcelable.Field
  final String a;
  @SafeParcelable.Field
  final FastJsonResponse.Field<?, ?> b;

  @SafeParcelable.Constructor
  zam(
      @SafeParcelable.Param int versionCode,
      @SafeParcelable.Param String fieldName,
      @SafeParcelable.Param FastJsonResponse.Field<?, ?> field) {
    this.c = versionCode;
    this.a = fieldName;
    this.b = field;
  }

  /**
   * Write-path constructor: the version is always 1 and the Field reference is stored as given.
   */
  zam(String fieldName, FastJsonResponse.Field<?, ?> field) {
    this.c = 1;
    this.a = fieldName;
    this.b = field;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    int prologueStart = SafeParcelWriter.a(out);
    SafeParcelWriter.a(out, 1, c);
    SafeParcelWriter.a(out, 2, a, false);
    // Only the Field write passes on the caller's flags; the version and name writes do not take
    // them.
    SafeParcelWriter.a(out, 3, b, flags, false);
    SafeParcelWriter.a(out, prologueStart);
  }
}
