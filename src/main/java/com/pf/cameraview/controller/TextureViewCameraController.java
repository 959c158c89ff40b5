/*
 * Opens an android.hardware.Camera on a background task with retries and reports the result
 * through CameraCallback. startPreview applies NV21 parameters, falling back to simpler ones if
 * rejected. If a TextureView was set, it binds that view's surface texture, starts the preview and
 * registers one reusable callback buffer. requestLiveData starts the frame processor, and each
 * preview frame goes to it with the preview size before its buffer is given back to the camera.
 * The opened and busy flags gate startPreview, stopPreview, requestLiveData and onPreviewFrame, so
 * these calls are dropped before the open finishes or while a release runs.
 */
package com.pf.cameraview.controller;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.TextureView;

import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.cameraview.utils.BackgroundTask;
import com.pf.cameraview.utils.CameraCallback;
import com.pf.cameraview.utils.CameraConfigurator;
import com.pf.cameraview.utils.CameraDescriptor;
import com.pf.cameraview.utils.FrameProcessor;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A camera controller that uses {@link TextureView} to render camera preview on screen.
 */
public final class TextureViewCameraController extends AbstractCameraController implements Camera.PreviewCallback
{
  /**
   * The loop in startPreview picks the smallest supported picture size whose area exceeds this
   * bound. With Integer.MAX_VALUE no int area can exceed it, so the first listed size is kept.
   */
  private int minPictureArea = Integer.MAX_VALUE;
  private byte[] previewBuffer;
  private TextureView textureView;
  private CameraDescriptor cameraIdSource;

  public TextureViewCameraController(CameraDescriptor cameraIdSource, CameraCallback callback)
  {
    super();
    this.cameraIdSource = cameraIdSource;
    openCamera(callback);
  }

  /**
   * Returns silently if already open or if another open or release holds busy, and in that case
   * the callback is never called.
   */
  private void openCamera(CameraCallback callback)
  {
    if (opened.get())
      return;
    if (!busy.compareAndSet(false, true))
      return;

    final CameraCallback cb = callback;
    new BackgroundTask<Object, Object, Object>()
    {
      private int errorCode = 0;

      @Override
      protected void onException(Throwable e)
      {
        // Clearing both flags lets a later openCamera attempt run again.
        opened.set(false);
        busy.set(false);
        if (cb != null)
          cb.onCameraError(e, errorCode);
      }

      @Override
      protected void onPostExecute(Object object)
      {
        opened.set(true);
        busy.set(false);
        if (cb != null)
          cb.onCameraReady(TextureViewCameraController.this);
      }

      @Override
      protected Object doInBackground(Object[] params) throws Throwable
      {
        Throwable t = null;
        // Resetting camera to null lets a failed open be told apart from a leftover instance.
        camera = null;

        try
        {
          camera = openCameraWithRetries();
        }
        catch (Throwable e)
        {
          t = e;
        }

        // check if it really went well
        if (camera == null)
        {
          errorCode = -1;
          // If no exception was caught, requireNonNull throws NullPointerException instead, so
          // onException still runs with errorCode -1.
          throw Objects.requireNonNull(t);
        }
        errorCode = 0;

        return null;
      }

      private Camera openCameraWithRetries()
      {
        // Ten attempts 200 ms apart swallow every failure, including a NumberFormatException from
        // the id. The eleventh call after the loop lets its exception reach doInBackground.
        for (int i = 0; i < 10; i++)
        {
          try
          {
            return Camera.open(Integer.parseInt(cameraIdSource.getCameraId()));
          }
          catch (Throwable ignored)
          {
          }
          // Guava keeps sleeping through interrupts and restores the interrupt flag afterwards.
          Uninterruptibles.sleepUninterruptibly(200L, TimeUnit.MILLISECONDS);
        }
        return Camera.open(Integer.parseInt(cameraIdSource.getCameraId()));
      }

    }.execute(new Object[0]);
  }

  public void setTextureView(TextureView textureView)
  {
    this.textureView = textureView;
  }

  /**
   * Called to apply all user changes to surface and resume preview displaying.
   */
  public void startPreview() throws IOException
  {
    // Does nothing until the open task has succeeded, or while a release is running.
    if (!isPreviewRunning())
      return;

    Camera.Parameters p;
    try
    {
      p = CameraConfigurator.prepareParameters(camera);
      // NV21 is forced because setupPreviewBuffers accepts no other format.
      p.setPreviewFormat(ImageFormat.NV21);

      // apply desired resolution
      final List<Camera.Size> sizes = p.getSupportedPictureSizes();
      Camera.Size biggest = sizes.get(0);
      for (final Camera.Size size : sizes)
      {
        Log.i("TextureViewCameraController", "Available resolution: " + size.width + " " + size.height);
        // Example with bound 1,000,000 and sizes 4000x3000 (12,000,000) first, then 1920x1080
        // (2,073,600): the second area exceeds the bound and is below the current pick, so
        // 1920x1080 is chosen.
        if ((size.width * size.height) > minPictureArea && (size.width * size.height) < (biggest.width * biggest.height))
          biggest = size;
      }
      Log.i("TextureViewCameraController", "Chosen resolution: " + biggest.width + " " + biggest.height);
      p.setPictureSize(biggest.width, biggest.height);
      camera.setParameters(p);
    }
    catch (Throwable tt)
    {
      // Any failure above, including get(0) on an empty size list, lands here. If the fallback is
      // also rejected, the camera keeps its current parameters.
      Log.e("TextureViewCameraController", "Master parameters set was rejected by a camera, trying failsafe one.", tt);
      try
      {
        p = CameraConfigurator.getFocusedParameters(camera);
        p.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(p);
      }
      catch (Throwable t2)
      {
        Log.e("TextureViewCameraController", "Failsafe parameters set was rejected by a camera, trying to use it as is.", t2);
      }
    }

    //setup the surfaceTexture as the preview surface...
    if (textureView != null)
    {
      // setPreviewTexture's IOException propagates to the caller, and no preview or buffers are
      // set up.
      camera.setPreviewTexture(textureView.getSurfaceTexture());

      CameraConfigurator.configurePreview(Integer.parseInt(cameraIdSource.getCameraId()), camera, textureView);

      camera.startPreview();

      // Frames start arriving now, but onPreviewFrame drops them until requestLiveData creates the
      // frame processor.
      setupPreviewBuffers();
    }
  }


  /**
   * Stop the preview
   */
  public void stopPreview()
  {
    if (!isPreviewRunning())
      return;

    if (textureView != null)
    {
      // The processor thread is stopped before the camera preview stops.
      stopLiveData();
      camera.stopPreview();
      // Clearing the view means setTextureView must be called again before the next startPreview
      // can display anything.
      textureView = null;
    }
  }

  public void requestLiveData(FrameProcessor liveDataListener)
  {
    if (!isPreviewRunning())
      return;

    // A non-null textureView shows the startPreview path was taken.
    if (textureView == null || liveDataListener == null)
    {
      // the exception is created but not thrown; the request is ignored
      new IllegalStateException("Live data can only be requested after calling startPreview() !");
      return;
    }

    startLiveData(liveDataListener);
    // Re-registers the buffer and this callback for the new processor.
    setupPreviewBuffers();
  }

  /**
   * Preview callback used whenever new frame is available.
   *
   * @param data The video frame contained in a byte[] buffer. ( byte[] data )
   * @param cam  Camera instance from which captured frame is obtained
   */
  public void onPreviewFrame(byte[] data, Camera cam)
  {
    if (frameProcessor == null || data == null || !isPreviewRunning())
      return;

    // The preview size is read from the camera on every frame, so the processor always gets the
    // current dimensions.
    final Camera.Size size = this.camera.getParameters().getPreviewSize();
    frameProcessor.enqueueFrame(data, size.width, size.height);
    // Returning the array lets the camera fill it with the next frame.
    cam.addCallbackBuffer(data);
  }


  // called to set the preview callback and buffer that we will use
  private void setupPreviewBuffers()
  {
    int bpp;
    final int previewFormat = camera.getParameters().getPreviewFormat();
    final Camera.Size previewSize = camera.getParameters().getPreviewSize();
    if (previewFormat == ImageFormat.NV21)
    {
      bpp = ImageFormat.getBitsPerPixel(previewFormat);
      final int mNumPixels = previewSize.width * previewSize.height;
      // NV21 uses 12 bits per pixel, so 640x480 gives 307,200 pixels and 307,200*12/8 = 460,800
      // bytes. The existing buffer is reused when its length already matches.
      final int size = mNumPixels * bpp / 8;
      if (previewBuffer == null || previewBuffer.length != size)
        previewBuffer = new byte[size];
    }
    else
      throw new UnsupportedOperationException(String.format("Bad reported image format, wanted NV21 (%s) but got %s", ImageFormat.NV21, previewFormat));


    camera.addCallbackBuffer(previewBuffer);
    camera.setPreviewCallbackWithBuffer(this);
  }
}
