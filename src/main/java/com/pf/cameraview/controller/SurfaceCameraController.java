/*
 * startPreview reads the subclass's SurfaceView and hands it back to setSurfaceView, so all
 * preview setup is done by the subclass's setSurfaceView.
 */
package com.pf.cameraview.controller;

import android.view.SurfaceView;

import java.io.IOException;

/**
 * <p>A camera controller working with {@link SurfaceView} instance</p>
 */
public abstract class SurfaceCameraController extends AbstractCameraController
{
  @Override
  public void startPreview() throws IOException
  {
    final SurfaceView sv = getSurfaceView();
    setSurfaceView(sv);
  }

  public abstract void setSurfaceView(SurfaceView sv) throws IOException;

  public abstract SurfaceView getSurfaceView();
}
