package com.pf.cameraview.controller;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import com.pf.cameraview.utils.BackgroundTask;
import com.pf.cameraview.utils.CameraCallback;
import com.pf.cameraview.utils.FrameListener;
import com.pf.cameraview.utils.FrameProcessor;
import com.pf.cameraview.utils.FrameProcessorThread;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Regardless of how video preview data are requested, camera controllers share same interface
 * set. This interface is used to retrieve the underlying camera and it's shooting API (Eg. take
 * screenshot, retrieve preview data etc...).
 */
public abstract class AbstractCameraController implements CameraController
{
  protected FrameProcessorThread frameProcessor;
  protected Camera camera;
  /**
   * opened is true only from a successful open until a release completes; busy is claimed with
   * compareAndSet before an open or release task starts and cleared when that task ends, so two
   * never overlap.
   */
  protected volatile AtomicBoolean opened = new AtomicBoolean(false);
  protected volatile AtomicBoolean busy = new AtomicBoolean(false);
  protected FrameProcessor liveDataListener;

  /**
   * Starts passing preview frames to the given listener, creating and starting the frame
   * processor thread on first use.
   *
   * @param liveDataListener a callback to be used to pass live preview frames
   */
  protected void startLiveData(FrameProcessor liveDataListener)
  {
    this.liveDataListener = liveDataListener;
    // The thread is created only once; later calls only replace the listener that FrameHandler
    // hands buffers back to.
    if (frameProcessor == null)
    {
      frameProcessor = new FrameProcessorThread(new FrameHandler(), liveDataListener);
      frameProcessor.start();
    }
  }

  /**
   * Stops the frame processor thread, if any.
   */
  protected void stopLiveData()
  {
    if (frameProcessor != null)
    {
      frameProcessor.quit();
      frameProcessor = null;
    }
  }


  @Override
  public boolean isOpened()
  {
    return opened.get();
  }

  @Override
  public void close()
  {
    releaseCamera(null);
  }

  public void releaseCamera(CameraCallback errorCallback)
  {
    // Releasing a camera that is not open does nothing and fires no callback.
    if (!opened.get())
      return;

    // While an open or release is still running, this request is dropped and the callback is never
    // notified.
    if (busy.compareAndSet(false, true))
      new BackgroundTask()
      {
        int errorCode = 0;

        @Override
        protected void onPostExecute(Object aVoid)
        {
          // State is cleared on completion, after the camera has been released off the calling
          // thread.
          opened.set(false);
          busy.set(false);
          camera = null;
          if (errorCallback != null)
            errorCallback.onCameraReady(AbstractCameraController.this);
        }

        @Override
        protected void onException(Throwable e)
        {
          busy.set(false);
          if (errorCallback != null)
            errorCallback.onCameraError(e, errorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) throws Throwable
        {
          // The preview and error callbacks are detached before stopping, so no callback arrives
          // for a released camera.
          if (camera != null)
          {
            camera.setPreviewCallbackWithBuffer(null);
            camera.setErrorCallback(null);
            camera.stopPreview();
            camera.release();
          }
          return null;
        }
      }.execute();
  }

  @Override
  public void takePicture(final FrameListener cb)
  {
    if (isPreviewRunning())
    {
      // trigger a picture capture, receive callbacks from camera once ready
      camera.takePicture(
          // shutter callback
          new Camera.ShutterCallback()
          {
            public void onShutter()
            {
              if (cb != null)
                cb.onReset();
            }
          },

          // raw callback
          new Camera.PictureCallback()
          {
            public void onPictureTaken(byte[] data, Camera camera)
            {
              if (cb != null)
                cb.onFrameReceived(data);
            }
          },

          // jpeg callback
          new Camera.PictureCallback()
          {
            public void onPictureTaken(byte[] data, Camera camera)
            {
              if (cb != null)
                cb.onFrameProcessed(data);
            }
          });
    }
  }


  /**
   * Preview and capture calls are accepted only once open has finished and while no release is in
   * progress.
   */
  protected boolean isPreviewRunning()
  {
    return opened.get() && !busy.get();
  }

  class FrameHandler extends Handler
  {
    public void handleMessage(Message message)
    {
      // Processed frames come back here so the listener can take its buffer back.
      if (message.what == R.id.camview_core_msg_livedataprocess_ok)
        if (liveDataListener != null)
          liveDataListener.recycle(message.obj);
    }
  }
}
