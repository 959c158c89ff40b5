/*
 * Contract for a particle: supply an unstarted animator, receive its frames, follow the view size,
 * react to its end, and draw itself onto a canvas.
 */
package com.pf.common.view.particle;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ParticleUpdater extends ValueAnimator.AnimatorUpdateListener {
  @NonNull
  ValueAnimator createAnimator();

  void onSizeChanged(int width, int height);

  void onEnd();

  void draw(@NonNull Canvas canvas, @Nullable Paint paint);
}
