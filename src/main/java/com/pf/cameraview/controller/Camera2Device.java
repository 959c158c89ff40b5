/*
 * Drives one camera through the CameraDevice API, from open to close. The constructor starts a
 * private handler thread and opens the camera at once. Device, session and reader callbacks run on
 * that thread, and everything the caller hears is posted to the main thread. startPreview
 * configures one session with three outputs: the texture, a YUV reader whose frames reach the
 * frame processor as NV21, and a JPEG reader for takePicture. previewGeneration, checked under
 * this object's lock, discards sessions that finish configuring after stopPreview or close.
 */
package com.pf.cameraview.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.pf.cameraview.utils.CameraCallback;
import com.pf.cameraview.utils.CameraDescriptor;
import com.pf.cameraview.utils.FrameListener;
import com.pf.cameraview.utils.FrameProcessor;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A camera controller over the CameraDevice API: the preview goes to the {@link TextureView},
 * live frames come as NV21 from a YUV reader, and pictures as JPEG from a second reader.
 * Callbacks reach the caller on the main thread, as with {@link TextureViewCameraController}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class Camera2Device extends AbstractCameraController
{
  private static final String TAG = "Camera2Device";

  private final CameraDescriptor cameraIdSource;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Started in the constructor before its looper is taken, since an unstarted HandlerThread yields
   * no looper. close() quits it, and openCamera runs only from the constructor, so a closed
   * instance is not reopened.
   */
  private final HandlerThread cameraThread = new HandlerThread(TAG);
  private final Handler cameraHandler;
  private CameraDevice device;
  private CameraCaptureSession session;
  private ImageReader frameReader;
  private ImageReader pictureReader;
  private TextureView textureView;
  private FrameListener pictureListener;
  private Surface surface;
  /**
   * Raised by stopPreview and close; a session that finishes configuring under an older value is
   * closed instead of kept. Example: startPreview captures 0, then stopPreview raises it to 1
   * before onConfigured runs, so that late session is closed at once.
   */
  private int previewGeneration;

  public Camera2Device(CameraDescriptor cameraIdSource, CameraCallback callback)
  {
    super();
    this.cameraIdSource = cameraIdSource;
    cameraThread.start();
    cameraHandler = new Handler(cameraThread.getLooper());
    openCamera(callback);
  }

  @SuppressLint("MissingPermission")
  private void openCamera(final CameraCallback callback)
  {
    // opened and busy come from the base class. busy is claimed here and freed in onOpened, in
    // forgetCamera or in the catch, so a second open while one is pending does nothing.
    if (opened.get() || !busy.compareAndSet(false, true))
      return;

    final CameraManager manager = (CameraManager) PfCommon.getContext().getSystemService(android.content.Context.CAMERA_SERVICE);
    try
    {
      manager.openCamera(cameraIdSource.getCameraId(), new CameraDevice.StateCallback()
      {
        @Override
        public void onOpened(CameraDevice camera)
        {
          device = camera;
          opened.set(true);
          busy.set(false);
          if (callback != null)
            mainHandler.post(() -> callback.onCameraReady(Camera2Device.this));
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
          camera.close();
          forgetCamera();
        }

        @Override
        public void onError(CameraDevice camera, final int error)
        {
          camera.close();
          forgetCamera();
          if (callback != null)
            mainHandler.post(() -> callback.onCameraError(new IOException("camera error " + error), error));
        }
      }, cameraHandler);
    }
    catch (CameraAccessException | RuntimeException e)
    {
      busy.set(false);
      if (callback != null)
        mainHandler.post(() -> callback.onCameraError(e, -1));
    }
  }

  /**
   * Clears state only; callers close the device or session themselves first.
   */
  private void forgetCamera()
  {
    device = null;
    session = null;
    opened.set(false);
    busy.set(false);
  }

  public void setTextureView(TextureView textureView)
  {
    this.textureView = textureView;
  }

  /**
   * Starts the preview into the texture view with the largest YUV size the camera gives, and the
   * largest JPEG size for pictures.
   */
  @Override
  public void startPreview() throws IOException
  {
    // Returns without error unless the preview may run and the texture view has a SurfaceTexture;
    // TextureViewCamera waits for the texture before calling this.
    if (!isPreviewRunning() || textureView == null || textureView.getSurfaceTexture() == null)
      return;

    try
    {
      final CameraManager manager = (CameraManager) PfCommon.getContext().getSystemService(android.content.Context.CAMERA_SERVICE);
      final StreamConfigurationMap map = manager.getCameraCharacteristics(cameraIdSource.getCameraId())
          .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      final Size previewSize = largest(map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888));
      final Size pictureSize = largest(map == null ? null : map.getOutputSizes(ImageFormat.JPEG));

      closeReaders();
      // Two frame buffers let acquireLatestImage skip an older frame for the newest; the picture
      // reader holds one JPEG at a time.
      frameReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
      frameReader.setOnImageAvailableListener(this::onFrameAvailable, cameraHandler);
      pictureReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
      pictureReader.setOnImageAvailableListener(this::onPictureAvailable, cameraHandler);

      final SurfaceTexture texture = textureView.getSurfaceTexture();
      texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      final Surface previewSurface = surface = new Surface(texture);
      final List<Surface> outputs = new ArrayList<>();
      outputs.add(previewSurface);
      // Every surface a request targets must be one of the session's outputs, so the picture
      // reader is listed even though the repeating request leaves it out.
      outputs.add(frameReader.getSurface());
      outputs.add(pictureReader.getSurface());

      final CameraDevice camera = device;
      final int generation = previewGeneration;
      camera.createCaptureSession(outputs, new CameraCaptureSession.StateCallback()
      {
        @Override
        public void onConfigured(CameraCaptureSession configured)
        {
          // This is the monitor that the synchronized stopPreview and close hold, so the
          // generation check and the storing of the session cannot interleave with them.
          synchronized (Camera2Device.this)
          {
            if (generation != previewGeneration)
            {
              configured.close();
              return;
            }
            session = configured;
          }
          try
          {
            // The repeating request feeds the preview and the frame reader with continuous
            // autofocus; JPEG images come only from takePicture.
            final CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewSurface);
            request.addTarget(frameReader.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            configured.setRepeatingRequest(request.build(), null, cameraHandler);
          }
          catch (CameraAccessException | RuntimeException e)
          {
            // Failures here and in onConfigureFailed are only logged; the caller is not told.
            Log.e(TAG, "preview request was rejected", e);
          }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession failed)
        {
          Log.e(TAG, "preview session could not be configured");
        }
      }, cameraHandler);
    }
    catch (CameraAccessException e)
    {
      throw new IOException(e);
    }
  }

  /**
   * Picks the size with the largest width times height, computed as long so large sensors do not
   * overflow int; the strict > keeps the first of equal areas. Example: 1920x1080, 4000x3000,
   * 3000x4000 gives 4000x3000. A null or empty array gives 640x480.
   */
  private static Size largest(Size[] sizes)
  {
    Size result = new Size(640, 480);
    if (sizes != null)
    {
      long area = 0;
      for (Size size : sizes)
      {
        if ((long) size.getWidth() * size.getHeight() > area)
        {
          area = (long) size.getWidth() * size.getHeight();
          result = size;
        }
      }
    }
    return result;
  }

  @Override
  public synchronized void stopPreview()
  {
    if (!isPreviewRunning())
      return;

    // Raising the generation makes any session still configuring close itself in onConfigured.
    previewGeneration++;
    stopLiveData();
    if (session != null)
    {
      session.close();
      session = null;
    }
    // As with the legacy controller, live data needs a new texture view and preview afterwards.
    textureView = null;
  }

  @Override
  public void requestLiveData(FrameProcessor liveDataListener)
  {
    // After stopPreview the texture view is null, so live data is ignored until a texture view is
    // set and the preview starts again.
    if (!isPreviewRunning() || textureView == null || liveDataListener == null)
      return;

    startLiveData(liveDataListener);
  }

  private void onFrameAvailable(ImageReader reader)
  {
    // Every acquired image is closed in finally; with two buffers, images left open would soon
    // make further acquires fail.
    final Image image = reader.acquireLatestImage();
    if (image == null)
      return;
    try
    {
      if (frameProcessor != null && isPreviewRunning())
        frameProcessor.enqueueFrame(toNv21(image), image.getWidth(), image.getHeight());
    }
    finally
    {
      image.close();
    }
  }

  /**
   * NV21 as the legacy camera gives it: the Y plane, then V and U interleaved at half resolution.
   */
  static byte[] toNv21(Image image)
  {
    // The output is width*height Y bytes plus half as many VU bytes; for 640x480 that is 307200 +
    // 153600 = 460800.
    final int width = image.getWidth();
    final int height = image.getHeight();
    final byte[] out = new byte[width * height * 3 / 2];
    final Image.Plane[] planes = image.getPlanes();

    final ByteBuffer y = planes[0].getBuffer();
    final int yRowStride = planes[0].getRowStride();
    for (int row = 0; row < height; row++)
    {
      y.position(row * yRowStride);
      y.get(out, row * width, width);
    }

    final ByteBuffer u = planes[1].getBuffer();
    final ByteBuffer v = planes[2].getBuffer();
    final int uvRowStride = planes[1].getRowStride();
    final int uvPixelStride = planes[1].getPixelStride();
    int index = width * height;
    for (int row = 0; row < height / 2; row++)
    {
      for (int col = 0; col < width / 2; col++)
      {
        // One offset from plane 1's row and pixel strides indexes both the U and V buffers, and
        // absolute gets leave their positions unchanged. Example: rowStride 640, pixelStride 2,
        // row 1, col 3 gives offset 646.
        final int offset = row * uvRowStride + col * uvPixelStride;
        out[index++] = v.get(offset);
        out[index++] = u.get(offset);
      }
    }
    return out;
  }

  /**
   * The listener is told at the shutter, with no raw data (this controller takes none), and with
   * the JPEG bytes.
   */
  @Override
  public void takePicture(final FrameListener cb)
  {
    // Returns silently without a running preview, a session or a picture reader, so no callback
    // fires.
    if (!isPreviewRunning() || session == null || pictureReader == null)
      return;

    try
    {
      // Stored for onPictureAvailable on the camera thread; each call replaces the listener of the
      // one before.
      pictureListener = cb;
      final CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      request.addTarget(pictureReader.getSurface());
      session.capture(request.build(), new CameraCaptureSession.CaptureCallback()
      {
        @Override
        public void onCaptureStarted(CameraCaptureSession s, CaptureRequest r, long timestamp, long frameNumber)
        {
          if (cb != null)
            mainHandler.post(() -> {
              // Both calls share one runnable, so onReset runs just before onFrameReceived on the
              // main thread.
              cb.onReset();
              cb.onFrameReceived(null);
            });
        }
      }, cameraHandler);
    }
    catch (CameraAccessException | RuntimeException e)
    {
      Log.e(TAG, "picture request was rejected", e);
    }
  }

  private void onPictureAvailable(ImageReader reader)
  {
    final Image image = reader.acquireLatestImage();
    if (image == null)
      return;
    // A JPEG image has one plane, and its bytes are copied out before close, after which the
    // buffer may not be read.
    final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
    final byte[] jpeg = new byte[buffer.remaining()];
    buffer.get(jpeg);
    image.close();

    final FrameListener cb = pictureListener;
    if (cb != null)
      mainHandler.post(() -> cb.onFrameProcessed(jpeg));
  }

  private void closeReaders()
  {
    if (frameReader != null)
      frameReader.close();
    if (pictureReader != null)
      pictureReader.close();
    frameReader = null;
    pictureReader = null;
    if (surface != null)
      surface.release();
    surface = null;
  }

  @Override
  public synchronized void close()
  {
    // Closes only an open camera that is not busy opening or closing; the busy flag taken here is
    // freed again by forgetCamera.
    if (!opened.get() || !busy.compareAndSet(false, true))
      return;

    previewGeneration++;
    stopLiveData();
    if (session != null)
      session.close();
    if (device != null)
      device.close();
    closeReaders();
    forgetCamera();
    cameraThread.quitSafely();
  }
}
