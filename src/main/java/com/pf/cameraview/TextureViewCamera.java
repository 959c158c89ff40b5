/*
 * Shows a camera preview in a TextureView that fills this view, and ties the camera's life to that
 * texture. A new camera id closes any open camera and opens the new one through CameraFactory,
 * with this object as the callback. onCameraReady stores the controller, attaches the texture view
 * and tells the listener. A start() that comes before the texture exists is recorded and carried
 * out by onSurfaceTextureAvailable.
 */
package com.pf.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.pf.cameraview.controller.Camera2Device;
import com.pf.cameraview.controller.CameraController;
import com.pf.cameraview.controller.TextureViewCameraController;
import com.pf.cameraview.utils.CameraCallback;
import com.pf.cameraview.utils.CameraDescriptor;
import com.pf.cameraview.utils.CameraFactory;

import java.io.IOException;

/**
 * A camera view whose preview is a {@link TextureView} child. Setting the camera id opens that
 * camera; once it is open the listener hears onOpened, and {@link #start()} starts the preview as
 * soon as the texture is there.
 */
public class TextureViewCamera extends BaseCamera implements TextureView.SurfaceTextureListener, CameraCallback
{
  private final TextureView textureView;
  private CameraController controller;
  private CameraListener listener;
  /**
   * True only between a start() that found no texture and the next start() or closeCamera(), so
   * closing drops a waiting start.
   */
  private boolean startPending;

  public TextureViewCamera(final Context context, final AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public TextureViewCamera(final Context context, final AttributeSet attrs, final int defStyle)
  {
    super(context, attrs, defStyle);
    textureView = new TextureView(context);
    textureView.setSurfaceTextureListener(this);
    addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setCameraLiveViewEventsListener(CameraListener listener)
  {
    this.listener = listener;
  }

  /**
   * Closes the camera in use, if any, and opens the given one.
   */
  @Override
  public void setCameraIdSource(CameraDescriptor cameraId)
  {
    // Closing first means the listener hears onClosed for the old camera before the new one opens;
    // a null id only closes.
    closeCamera();
    if (cameraId != null)
      CameraFactory.openCamera(cameraId, false, this);
  }

  @Override
  protected void setCamera(CameraController controller) throws IOException
  {
    this.controller = controller;
    if (controller instanceof TextureViewCameraController)
      ((TextureViewCameraController) controller).setTextureView(textureView);
    else if (controller instanceof Camera2Device)
      ((Camera2Device) controller).setTextureView(textureView);
  }

  @Override
  public boolean isOpened()
  {
    return controller != null && controller.isOpened();
  }

  @Override
  public CameraController getController()
  {
    return controller;
  }

  /**
   * Starts the preview now if the texture is available, else once it becomes available.
   */
  @Override
  public void start()
  {
    if (!isOpened())
      return;
    if (!textureView.isAvailable())
    {
      startPending = true;
      return;
    }
    startPending = false;
    try
    {
      // The texture view is attached again because Camera2Device.stopPreview drops it; without
      // this, a restart after a stop would return without starting.
      setCamera(controller);
      controller.startPreview();
    }
    catch (IOException e)
    {
      if (listener != null)
        listener.onError(e);
    }
  }

  private void closeCamera()
  {
    startPending = false;
    if (controller != null)
    {
      controller.stopPreview();
      controller.close();
      controller = null;
      if (listener != null)
        listener.onClosed(this);
    }
  }

  @Override
  public void onCameraReady(CameraController controller)
  {
    try
    {
      setCamera(controller);
    }
    catch (IOException e)
    {
      // A controller that cannot take the texture view is reported as an error with reason -1, and
      // the listener never hears onOpened for it.
      onCameraError(e, -1);
      return;
    }
    if (listener != null)
      listener.onOpened(this);
  }

  @Override
  public void onCameraError(Throwable t, int reason)
  {
    if (listener != null)
      listener.onError(t);
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
  {
    if (startPending)
      start();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
  {
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
  {
    // The camera closes with its texture, and returning true lets the TextureView release the
    // SurfaceTexture. A new texture does not reopen the camera: setCameraIdSource must be called
    // again.
    closeCamera();
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface)
  {
  }
}
