/*
 * Holds a map from each class name to a map of field name to FastJsonResponse.Field, plus one root
 * class name, and carries both across a Parcel. On writing, the nested map is flattened into a
 * list of zal entries, each holding zam name/Field pairs. On reading, zan passes that list to the
 * annotated constructor, which rebuilds the nested HashMap and then calls a(), handing this object
 * to every stored Field. a(String) and b() give callers the per-class map and the root name.
 */
package com.google.android.ads.gms.common.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.Preconditions;
import com.google.android.ads.gms.common.internal.ShowFirstParty;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@ShowFirstParty
@SafeParcelable.Class
public final class zak extends AbstractSafeParcelable {

  public static final Parcelable.Creator<zak> CREATOR =
      new zan();

  @SafeParcelable.VersionField
  private final int a;           // Internal version of this object.
  /**
   * Set only to null by the constructor; writeToParcel builds its list from b instead.
   */
  @SafeParcelable.Field
  private final ArrayList<zal> c;
  @SafeParcelable.Field
  private final String d;

  /**
   * Class name to a map of field name to Field, filled only by the constructor.
   */
  private final HashMap<String, Map<String, FastJsonResponse.Field<?, ?>>> b;

  @SafeParcelable.Constructor
  zak(
      @SafeParcelable.Param int versionCode,
      @SafeParcelable.Param ArrayList<zal> serializedEntries,
      @SafeParcelable.Param String rootClassName) {
    this.a = versionCode;

    this.c = null;
    final HashMap<String, Map<String, FastJsonResponse.Field<?, ?>>> fieldsByClass = new HashMap<>();
    // Each zal becomes one inner HashMap keyed by zam.a. A repeated field name keeps the last
    // pair's Field and a repeated class name keeps the last zal's map, so entries
    // [("A",[x,y]),("A",[z])] leave b holding only A -> {z}. A null list, as zan passes when id 2
    // is absent, throws NullPointerException at size().
    for (int i = 0, size = serializedEntries.size(); i < size; i++) {
      final zal entry = serializedEntries.get(i);
      final String className = entry.a;
      final HashMap<String, FastJsonResponse.Field<?, ?>> fieldsByName = new HashMap<>();
      for (int j = 0, entriesSize = entry.b.size();
           j < entriesSize; j++) {
        final zam fieldMapPair = entry.b.get(j);
        fieldsByName.put(fieldMapPair.a, fieldMapPair.b);
      }
      fieldsByClass.put(className, fieldsByName);
    }

    this.b = fieldsByClass;
    this.d = (String) Preconditions.a((Object) rootClassName);
    // a() has to run after b is fully built because it visits every Field in b.
    a();
  }

  /**
   * Hands this object to each Field in every inner map through a(this). The outer variable
   * fieldName actually holds a class name, the outer key.
   */
  public final void a() {
    for (final String fieldName : b.keySet()) {
      final Map<String, FastJsonResponse.Field<?, ?>> fieldMapping = b.get(fieldName);
      for (final String key : fieldMapping.keySet()) {
        fieldMapping.get(key).a(this);
      }
    }
  }

  /**
   * Returns null for a class name that has no entry.
   */
  public final Map<String, FastJsonResponse.Field<?, ?>> a(String className) {
    return b.get(className);
  }

  public final String b() {
    return d;
  }

  @Override
  public final String toString() {
    // Each class name gets its own line, followed by "  name: " and the Field's toString for each
    // field, with no newline between fields. The order follows HashMap iteration.
    final StringBuilder result = new StringBuilder();
    for (String className : b.keySet()) {
      result.append(className).append(":\n");
      final Map<String, FastJsonResponse.Field<?, ?>> fieldMapping = b.get(className);
      for (String key : fieldMapping.keySet()) {
        result.append("  ").append(key).append(": ");
        result.append(fieldMapping.get(key));
      }
    }
    return result.toString();
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    // The value returned by the opening SafeParcelWriter.a(out) call is passed to the closing
    // call, so every field write has to sit between the two. Ids 1 to 3 are the cases zan switches
    // on.
    final int prologueStart = SafeParcelWriter.a(out);
    SafeParcelWriter.a(out, 1, a);
    // The zal list is rebuilt from b on each call, in b's HashMap key order, rather than taken
    // from c.
    final ArrayList<zal> entries = new ArrayList<>();
    for (final String className : b.keySet()) {
      entries.add(new zal(className, b.get(className)));
    }
    SafeParcelWriter.c(out, 2, entries, false);
    SafeParcelWriter.a(out, 3, d, false);
    SafeParcelWriter.a(out, prologueStart);
  }
}
