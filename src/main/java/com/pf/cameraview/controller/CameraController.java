package com.pf.cameraview.controller;

import com.pf.cameraview.utils.FrameListener;
import com.pf.cameraview.utils.FrameProcessor;

import java.io.IOException;

/**
 * Expected order is startPreview before requestLiveData. The controllers here ignore preview and
 * capture calls until the camera is open and while an open or release is still running.
 */
public interface CameraController
{
  /**
   * Returns {@code true} if underlying camera instance has been initialized.
   *
   * @see {@link #close()}
   */
  boolean isOpened();

  /**
   * Stops the camera and releases the camera instance.
   */
  void close();

  /**
   * Called to apply all user changes to surface and resume preview displaying.
   */
  void startPreview() throws IOException;

  /**
   * If preview is running, call this method to stop it.
   */
  void stopPreview();

  /**
   * Instruct camera to pass preview data to the given listener. Must be called after
   * {@link #startPreview()}.
   *
   * @param liveDataListener client callback to be passed with preview frames
   */
  void requestLiveData(FrameProcessor liveDataListener);

  /**
   * Calling this method makes camera take a picture of the current scene. The given
   * {@link FrameListener} is notified on shutter and with the raw and jpeg data.
   *
   * @param arjpg the listener to be notified
   */
  void takePicture(FrameListener arjpg);
}
