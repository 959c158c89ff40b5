/*
 * Immutable holder for ad-request targeting values: the constructor stores each argument in a
 * final field, and each getter returns one field unchanged.
 */
package com.google.android.ads.gms.internal.ads;

import android.location.Location;

import com.google.android.ads.gms.ads.mediation.MediationAdRequest;

import java.util.Date;
import java.util.Set;

@zzark
public final class zzamc implements MediationAdRequest {

  private final Date a;
  private final int b;
  private final Set<String> c;
  private final Location e;
  private final boolean d;
  private final int f;
  private final boolean g;

  public zzamc(
      Date birthday,
      int gender,
      Set<String> keywords,
      Location location,
      boolean testing,
      int tagForChildDirected,
      boolean designedForFamilies) {
    this.a = birthday;
    this.b = gender;
    // The keyword set is stored by reference, so later changes the caller makes to it are visible
    // through c().
    this.c = keywords;
    this.e = location;
    this.d = testing;
    this.f = tagForChildDirected;
    this.g = designedForFamilies;
  }

  @Deprecated
  @Override
  public final Date a() {
    return a;
  }

  @Deprecated
  @Override
  public final int b() {
    return b;
  }

  @Override
  public final Set<String> c() {
    return c;
  }

  @Override
  public final Location d() {
    // Field letters do not match getter letters: d() returns e (location), e() returns f
    // (child-directed tag) and f() returns d (testing).
    return e;
  }

  @Override
  public final boolean f() {
    return d;
  }

  @Override
  public final int e() {
    return f;
  }

  @Deprecated
  @Override
  public final boolean g() {
    return g;
  }
}
