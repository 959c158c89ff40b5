/*
 * Matrix-driven particle: on each animator frame the subclass computes into a scratch matrix,
 * which then becomes the base matrix read through copyBaseMatrix.
 */
package com.pf.common.view.particle;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

public abstract class MatrixParticle extends ParticleBase {
  @NonNull
  protected final Matrix copyBaseMatrix() {
    // Returns the one temp instance, so the next call overwrites what an earlier caller received.
    temp.set(baseMatrix);
    return temp;
  }

  @Override
  public final void onAnimationUpdate(final ValueAnimator animation) {
    // result is never reset, so computeMatrix starts from the matrix it produced on the previous
    // frame.
    computeMatrix(animation, result);
    baseMatrix.set(result);
  }

  protected abstract void computeMatrix(@NonNull ValueAnimator animator, @NonNull Matrix matrix);
  @NonNull private final Matrix baseMatrix = new Matrix();
  @NonNull private final Matrix temp = new Matrix();
  @NonNull private final Matrix result = new Matrix();
}
