/*
 * Two shared interpolators, linear and accelerating, that animations can reuse instead of each
 * creating its own.
 */
package com.pf.common.view;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public final class Interpolators {
  public static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
  public static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
}
