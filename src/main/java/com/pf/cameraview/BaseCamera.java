/*
 * An abstract FrameLayout base for camera views. Subclasses take a camera id source, attach a
 * CameraController (which may throw IOException), report whether the camera is open, and start it.
 * CameraListener carries open, close and error events to clients.
 */
package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pf.cameraview.controller.CameraController;
import com.pf.cameraview.utils.CameraDescriptor;

import java.io.IOException;

public abstract class BaseCamera extends FrameLayout
{
  public BaseCamera(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
  }

  public BaseCamera(final Context context, final AttributeSet attrs, final int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public abstract void setCameraIdSource(CameraDescriptor cameraId);

  protected abstract void setCamera(CameraController controller) throws IOException;

  public abstract boolean isOpened();

  public abstract CameraController getController();

  public abstract void start();

  /**
   * Open and close events pass the view itself, while errors carry only the Throwable.
   */
  public interface CameraListener
  {
    void onOpened(BaseCamera camera);
    void onClosed(BaseCamera camera);
    void onError(Throwable e);
  }
}
