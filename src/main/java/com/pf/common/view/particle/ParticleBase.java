/*
 * Stores the latest view size in width and height for subclasses and makes onEnd a no-op, leaving
 * the other particle callbacks to subclasses.
 */
package com.pf.common.view.particle;

public abstract class ParticleBase implements ParticleUpdater {
  protected int width;
  protected int height;

  @Override
  public void onSizeChanged(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public void onEnd() {
  }
}
