package com.google.android.ads.gms.internal.ads;

import android.content.Context;

import com.google.android.ads.gms.ads.internal.zzal;
import com.google.android.ads.gms.common.util.VisibleForTesting;

/**
 * Factory that creates {@link zzal} instances from the stored context and dependencies.
 */
@VisibleForTesting
@zzark
public final class zzagi {
  private final Context a;
  private final zzalg b;
  private final zzbbi c;
  private final com.google.android.ads.gms.ads.internal.zzv d;

  zzagi(Context context, zzalg adSettings,
      zzbbi executor, com.google.android.ads.gms.ads.internal.zzv sessionManager) {
    this.a = context;
    this.b = adSettings;
    this.c = executor;
    this.d = sessionManager;
  }

  /**
   * @return a {@link zzal} created with the stored context and the given ad unit id.
   */
  @VisibleForTesting
  public final zzal a(String adUnitId) {
    // Uses the stored context as given, which need not be the application context. Each call gets
    // a new zzwf.
    return new zzal(a, new zzwf(), adUnitId, b, c, d);
  }

  /**
   * @return a {@link zzal} created with the given ad unit id.
   * Note that this will use app context instead of the context this has been created with.
   */
  @VisibleForTesting
  public final zzal b(String adUnitId) {
    // Same arguments as a(String), except that the application context is used.
    return new zzal(a.getApplicationContext(), new zzwf(), adUnitId, b, c, d);
  }

  @VisibleForTesting
  public final Context a() {
    // Returns the application context, not the stored context.
    return this.a.getApplicationContext();
  }

  /**
   * Returns a copy of this factory with a context that is a result of calling getApplicationContext
   * to the context passed when the factory was constructed.
   */
  @VisibleForTesting
  public final zzagi b() {
    // The copy shares b, c and d with this factory; only the context differs.
    return new zzagi(a.getApplicationContext(), b, c, d);
  }
}
