/*
 * View that owns one particle system: it passes particles and size changes to the system and has
 * it draw with no paint, and the system's compute callback invalidates this view.
 */
package com.pf.common.view.particle;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ParticleView extends View {
  public ParticleView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    attachCallback();
  }

  public ParticleView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    attachCallback();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Queues cancellation of every particle so the animations stop once the view leaves its
    // window.
    system.cancelAll();
    super.onDetachedFromWindow();
  }

  private void attachCallback() {
    system.setListener(ParticleSystem.ComputeCallback.ViewInvalidator.create(this));
  }

  public void addParticle(final ParticleUpdater particle, final long delay) {
    system.addParticle(particle, delay);
  }

  public void addParticle(final ParticleUpdater particle) {
    addParticle(particle, 0);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    system.setSize(w, h);
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    system.draw(canvas, null);
  }

  /**
   * Field initializers run before constructor bodies, so system already exists when attachCallback
   * uses it.
   */
  private final ParticleSystem system = new ParticleSystem();
}
