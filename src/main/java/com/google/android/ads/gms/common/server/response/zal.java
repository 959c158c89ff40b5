/*
 * Pairs one class name with its list of zam field-name/Field pairs so that one per-class field map
 * can travel in a Parcel. zak builds it through the map constructor when writing, and zao rebuilds
 * it through the annotated constructor when reading. zak then turns the list back into a map.
 */
package com.google.android.ads.gms.common.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.ShowFirstParty;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.Map;

@ShowFirstParty
@SafeParcelable.Class
public final class zal extends AbstractSafeParcelable {

  public static final Parcelable.Creator<zal> CREATOR =
      new zao();

  @SafeParcelable.VersionField
  private final int c;             // Internal version of this object.
  @SafeParcelable.Field
  final String a;
  @SafeParcelable.Field
  final ArrayList<zam> b;

  @SafeParcelable.Constructor
  zal(
      @SafeParcelable.Param int versionCode,
      @SafeParcelable.Param String className,
      @SafeParcelable.Param ArrayList<zam> fieldMapPairs) {
    this.c = versionCode;
    this.a = className;
    this.b = fieldMapPairs;
  }

  /**
   * Write-path constructor: the version is always 1, and a null map gives a null list.
   */
  zal(String className, Map<String, FastJsonResponse.Field<?, ?>> fieldMapping) {
    this.c = 1;
    this.a = className;
    this.b = null == fieldMapping
        ? null : mapToList(fieldMapping);
  }

  /**
   * Makes one zam per key in the map's iteration order; each zam stores the map's Field reference
   * as it is.
   */
  private static ArrayList<zam> mapToList(
      Map<String, FastJsonResponse.Field<?, ?>> fieldMapping) {
    final ArrayList<zam> fieldMapList = new ArrayList<>();
    for (final String fieldName : fieldMapping.keySet()) {
      fieldMapList.add(new zam(fieldName, fieldMapping.get(fieldName)));
    }
    return fieldMapList;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    final int prologueStart = SafeParcelWriter.a(out);
    // Writes the version, the class name and the zam list under ids 1 to 3, matching the cases in
    // zao.
    SafeParcelWriter.a(out, 1, c);
    SafeParcelWriter.a(out, 2, a, false);
    SafeParcelWriter.c(out, 3, b, false);
    SafeParcelWriter.a(out, prologueStart);
  }
}
