/*
 * Drives one Camera2 device behind the CameraController interface. The static create method picks
 * a camera by lens facing and its largest YUV and JPEG output sizes, and the constructor starts a
 * background handler thread and opens the device asynchronously. After that, setPreviewTexture
 * builds the surfaces and ImageReaders, and startPreview creates the session and a repeating
 * preview request from one shared CaptureRequest.Builder, which setParameters and the focus
 * routines edit and re-send. A still capture is a small state machine in focusState that capture
 * results advance: lock focus, optionally run the AE precapture, then stop the preview and capture
 * to the JPEG reader. Shared mutable state is guarded by one lock object, and camera callbacks
 * arrive on the background thread.
 */
package com.pf.pfcamera.camera2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Exceptions;
import com.pf.pfcamera.CameraController;
import com.pf.pfcamera.PfCameraFactory;
import com.pf.pfcamera.PfCameraFactory.CameraFacing;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Instances come only from create, which checks the API level at run time and goes through
 * CameraConfigBuilder to the private constructor.
 */
@TargetApi(21)
public final class Camera2Controller implements CameraController {

    /**
     * Translates LENS_FACING values into the library's facing enum; any other lens-facing value
     * maps to null, so configureBuilder and findCameraId skip that camera.
     */
    private final static Map<Integer, CameraFacing> facingByCameraId = ImmutableMap.<Integer, CameraFacing>builder()
            .put(CameraCharacteristics.LENS_FACING_FRONT, CameraFacing.CAMERA_FACING_FRONT)
            .put(CameraCharacteristics.LENS_FACING_BACK, CameraFacing.CAMERA_FACING_BACK)
            .build();




    /**
     * Instance code uses the manager only in the constructor, to read the characteristics and open
     * the device.
     */
    private final CameraManager cameraManager;

    /**
     * Id of the camera picked by configureBuilder; every characteristics lookup and the openCamera
     * call use it.
     */
    private final String cameraId;

    /**
     * Read once at construction; every Camera2Parameters snapshot and the zoom, region and
     * hardware-level checks query this object rather than the manager.
     */
    private final CameraCharacteristics characteristics;

    /**
     * All listeners and callbacks that this class registers are posted to this handler, so they
     * run on backgroundThread and not on the caller's thread.
     */
    private final Handler backgroundHandler;

    /**
     * Started in the constructor before openCamera, because the open result is delivered through
     * its looper; release quits and joins it.
     */
    private final HandlerThread backgroundThread;

    /**
     * When the unit has no flash, applyFlashMode returns at once, so a flash mode is stored but
     * never written into a request.
     */
    private final boolean flashAvailable;

    /**
     * Focus mode as a Camera1-style string; the constructor sets it to "auto" when the camera
     * lists it, otherwise to the first listed mode, and leaves it null when the list is empty.
     */
    private String focusMode;

    /**
     * Null until setParameters receives a range that matches one the camera supports;
     * applyFpsRange does nothing while it is null.
     */
    private Range<Integer> fpsRange;

    /**
     * Exposure compensation counted in the camera's compensation steps, not in EV; it starts at 0
     * and changes only through setParameters.
     */
    private int exposureCompensation;

    /**
     * Current step of the still-capture sequence. It starts at STATE_IDLE, is set by lockFocus and
     * runPrecaptureSequence, and is advanced by captureCallback as results arrive.
     */
    private int focusState = STATE_IDLE;

    /**
     * Set by startFaceDetection and cleared by stopFaceDetection; applySceneMode turns it into the
     * FACE_PRIORITY or DISABLED scene mode on the preview builder.
     */
    private boolean sceneModeOn;

    // to protect subsequent items
    private final Object lock = new Object();

    // protected by lock
    private CameraDevice cameraDevice;

    // protected by lock
    private ImageReader previewImageReader;

    // protected by lock
    private ImageReader captureImageReader;

    // protected by lock
    private Surface previewSurface;

    // protected by lock
    private CaptureRequest.Builder requestBuilder;

    // protected by lock
    private volatile CameraCaptureSession captureSession;

    // protected by lock
    private volatile String flashMode = "off";

    // protected by lock
    private int zoomIndex = 0;

    // protected by lock
    private PictureCallback pictureCallback;

    // protected by lock
    private PreviewCallback previewCallback;

    // protected by lock
    private FocusCallback focusCallback;

    // protected by lock
    private AutoFocusMovingCallback autoFocusMovingCallback;

    /**
     * Current AE regions. startPreview seeds them from the template, setParameters replaces them,
     * and Camera2Parameters converts them back into metering areas.
     */
    private MeteringRectangle[] aeRegions;

    /**
     * False until startPreview runs; while it is false, snapshots report null metering areas
     * instead of converting aeRegions.
     */
    private boolean meteringEnabled = false;

    /**
     * AE regions of the freshly built preview template, kept so applyMeteringRegions can fall back
     * to them when no regions are set.
     */
    private MeteringRectangle[] defaultAeRegions;

    /**
     * createSurfaces sizes the YUV reader from this; setParameters updates it, but the reader is
     * only rebuilt on the next setPreviewTexture.
     */
    private CameraSize previewSize;

    /**
     * Size of the JPEG capture reader; like previewSize, a new value takes effect only when
     * createSurfaces runs again.
     */
    private CameraSize pictureSize;

    // global state
    private static final int STATE_IDLE = 0;

    /**
     * Set by lockFocus after sending the AF trigger; results are checked for a locked AF state and
     * a converged AE state.
     */
    private static final int STATE_WAITING_LOCK = 1;

    /**
     * Set by runPrecaptureSequence after sending the AE precapture trigger; waits until AE reports
     * PRECAPTURE or FLASH_REQUIRED.
     */
    private static final int STATE_WAITING_PRECAPTURE = 2;

    /**
     * Waits for AE to leave the PRECAPTURE state before the still capture is issued.
     */
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;

    /**
     * Set just before captureStillPicture is called; processAutoFocusState has no case for it or
     * for STATE_IDLE, so later results leave the sequence alone.
     */
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Receives results from the repeating preview request and from one-shot captures. It finishes
     * tap-to-focus requests, advances the still-capture state machine and reports passive
     * autofocus movement. Each handler takes lock, so listener code runs with the monitor held; a
     * listener that calls back into this controller re-enters the same monitor, which Java allows.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        // Last movement state reported to the listener, so onAutoFocusMoving fires only when the
        // state changes and not for every frame.
        private boolean focusMoving;

        // Advances the capture sequence by at most one step per result, reading AF and AE states
        // from the result. It runs for every non-focus result, including the repeating preview
        // frames, so waiting steps are driven by the ongoing preview.
        private void processAutoFocusState(CaptureResult result) {
            switch (focusState) {
                case STATE_WAITING_LOCK: {
                    final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // A missing or INACTIVE AF state means there is no lock to wait for. Any AF
                    // state other than INACTIVE or the two locked states, such as an active scan,
                    // does nothing, and the next result is checked again.
                    if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        // no AF state to wait for, capture right away
                        focusState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                                || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        // Focus is locked, whether focused or not. If AE is absent or already
                        // converged the picture is taken now; otherwise runPrecaptureSequence
                        // starts metering and moves to STATE_WAITING_PRECAPTURE.
                        final Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            focusState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        } else {
                            runPrecaptureSequence();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    final Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // The precapture trigger has been seen once AE enters PRECAPTURE, or
                    // FLASH_REQUIRED when it is already finished; a missing AE state also moves
                    // on.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        focusState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    final Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Any AE state other than PRECAPTURE, or none at all, ends the wait. For
                    // example, a result with CONVERGED captures right away, while a result still
                    // in PRECAPTURE waits for the next frame.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        focusState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        // Works only while a movement listener is set; results without an AF state are skipped and
        // leave focusMoving unchanged.
        private void notifyAutoFocusMoving(CaptureResult result) {
            final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (autoFocusMovingCallback == null || afState == null) {
                return;
            }
            // The sequence PASSIVE_SCAN, PASSIVE_SCAN, PASSIVE_FOCUSED yields one call with true
            // and then one with false; other AF states, such as the active-scan states, never
            // produce a call.
            if (CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN == afState && !focusMoving) {
                focusMoving = true;
                autoFocusMovingCallback.onAutoFocusMoving(true, Camera2Controller.this);
            } else if (focusMoving && (CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState
                    || CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState)) {
                focusMoving = false;
                autoFocusMovingCallback.onAutoFocusMoving(false, Camera2Controller.this);
            }
        }

        // Partial results feed the same state machine, so a capture step can fire before the total
        // result for that frame arrives.
        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            synchronized (lock) {
                processAutoFocusState(partialResult);
                notifyAutoFocusMoving(partialResult);
            }
        }

        // A tagged focus request reports success to its callback and resumes the preview; any
        // other completed result advances the capture sequence. Movement is checked for both.
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            synchronized (lock) {
                // Only the request sent by triggerFocusAndMetering carries the FOCUS_TAG tag, so
                // preview frames and still-sequence captures take the else branch.
                if (request.getTag() == "FOCUS_TAG") {
                    if (focusCallback != null) {
                        focusCallback.onAutoFocusResult(true, Camera2Controller.this);
                        // The callback is cleared so one tap produces exactly one result, even if
                        // more tagged results arrive.
                        focusCallback = null;
                    }

                    // clear the trigger before resuming the repeating request
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);

                    // Clearing the tag keeps the resumed repeating request from being read as
                    // another focus completion on every frame.
                    requestBuilder.setTag("");
                    try {
                        // The resumed preview keeps the regions and AF mode AUTO that the tap
                        // wrote into the shared builder, so the tapped area stays in effect.
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        Log.d("PfCamera2", "AUTO FOCUS FAILURE: " + e);
                    }
                } else {
                    processAutoFocusState(result);
                }
                // Runs for focus results as well as other ones, so passive-scan tracking never
                // misses a frame while a tap is pending.
                notifyAutoFocusMoving(result);
            }
        }

        // Only the tagged focus request is handled: its callback gets false, and the builder is
        // reset and the preview resumed just as on success. Other failed captures, including
        // still-sequence steps, are only passed over.
        @Override
        public void onCaptureFailed(CameraCaptureSession session,
                                    CaptureRequest request,
                                    CaptureFailure failure) {
            synchronized (lock) {
                if (request.getTag() == "FOCUS_TAG") {
                    Log.d("PfCamera2", "Manual AF failure: " + failure);
                    if (focusCallback != null) {
                        focusCallback.onAutoFocusResult(false, Camera2Controller.this);
                        focusCallback = null;
                    }
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    requestBuilder.setTag("");
                    try {
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        Log.d("PfCamera2", "AUTO FOCUS FAILURE: " + e);
                    }
                }
            }
        }
    };

    /**
     * openCamera reports here on the background thread. cameraDevice stays null until onOpened has
     * run, and startPreview needs it.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice newCameraDevice) {
            synchronized (lock) {
                cameraDevice = newCameraDevice;
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // A disconnect and an error both lead to the same teardown: the readers, the device
            // and the preview surface are closed and their fields set to null.
            closeResources();
        }

        @Override
        public void onError(CameraDevice device, int error) {
            closeResources();
        }
    };

    /**
     * Attached to the JPEG capture reader. The encoded bytes are copied out and handed to
     * previewCallback.onPictureTaken, the callback set through setPreviewCallback.
     */
    private final ImageReader.OnImageAvailableListener pictureImageListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (lock) {
                if (previewCallback != null) {
                    Image image = reader.acquireNextImage();
                    // A JPEG image has a single plane that holds the whole compressed file, so
                    // copying plane 0 gives the complete picture.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    previewCallback.onPictureTaken(data, Camera2Controller.this);
                    // Closing returns the slot to a reader that holds at most one image, so the
                    // next still can only be delivered after this.
                    image.close();
                }
            }
        }
    };

    /**
     * Attached to the YUV preview reader; each frame is converted to bytes and passed to
     * pictureCallback.onPreviewFrame, the callback set through setPictureCallback.
     */
    private final ImageReader.OnImageAvailableListener previewImageListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (lock) {
                // The frame is acquired and closed whether or not a callback is set, so the
                // reader's single slot keeps turning over while nobody listens.
                final Image image = reader.acquireNextImage();
                if (pictureCallback != null) {
                    pictureCallback.onPreviewFrame(toYuvBytes(image), Camera2Controller.this);
                }
                image.close();
            }
        }

        // Allocates a new crop buffer and row buffer for every frame and lets YuvImageUtils pack
        // the planes into one byte array.
        private byte[] toYuvBytes(Image image) {
            return YuvImageUtils.extractYuvBytes(image, YuvImageUtils.createCropBuffer(image), YuvImageUtils.createRowBuffer(image));
        }
    };

    /**
     * Copies the four required builder values, reads the characteristics, chooses the default
     * focus mode, starts the background thread and requests the device. The constructor returns
     * before the device opens, and any failure, including missing flash info, is rethrown through
     * Exceptions.propagate.
     */
    @SuppressLint("MissingPermission")
    private Camera2Controller(CameraConfigBuilder builder) {
        cameraManager = Preconditions2.checkNotNull(builder.manager);
        cameraId = Preconditions2.checkNotNull(builder.cameraId);
        previewSize = Preconditions2.checkNotNull(builder.previewSize);
        pictureSize = Preconditions2.checkNotNull(builder.pictureSize);
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // FLASH_INFO_AVAILABLE has to be present in the characteristics, since its value
            // decides whether flash modes are ever applied.
            flashAvailable = Preconditions2.checkNotNull(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
            List<String> list = Camera2Parameters.getFocusModeList(characteristics);
            if (!CollectionUtils.isEmpty(list)) {
                // With modes [continuous-picture, auto] the result is "auto"; with
                // [continuous-picture, infinity] it is "continuous-picture", the first entry in
                // device order.
                focusMode = list.contains("auto") ? "auto" : list.get(0);
            }
            // The thread has to be running before the handler is built from its looper, and the
            // handler before openCamera, which posts its result through it.
            backgroundThread = new HandlerThread("Camera2Background");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
            // Asynchronous: the device reaches cameraDevice later through
            // cameraStateCallback.onOpened.
            cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Camera2 has no display orientation: the preview texture's transform turns the image. Zoom is
     * changed through setParameters with a zoom index.
     */
    @Override
    public void setDisplayOrientation(int displayOrientation) {
        // do nothing
    }

    /**
     * Resources are closed first, then the looper is quit and joined, so no callback from this
     * controller is running once release returns.
     */
    @Override
    public void release() {
        closeResources();
        stopBackgroundThread();
    }

    @Override
    public void setPictureCallback(PictureCallback pictureCallback) {
        synchronized (lock) {
            this.pictureCallback = pictureCallback;
        }
    }

    /**
     * Has to come before startPreview, which reads previewSurface and both ImageReaders that
     * createSurfaces sets up.
     */
    @Override
    public void setPreviewTexture(PreviewTexture texture) {
        createSurfaces(texture);
    }

    /**
     * Builds a new preview request from TEMPLATE_PREVIEW that targets the texture surface and the
     * YUV reader, records the template's AE regions and enables metering reporting. The repeating
     * request starts later in onConfigured, after the stored flash, focus, fps, exposure and scene
     * settings are written into the builder. Zoom and metering regions from earlier setParameters
     * calls are not reapplied here.
     */
    @Override
    public void startPreview() {
        try {
            synchronized (lock) {
                // The JPEG reader's surface has to be part of the session so that
                // captureStillPicture can target it later, even though the preview request never
                // does.
                final List<Surface> surfaces = Arrays.asList(previewSurface, previewImageReader.getSurface(), captureImageReader.getSurface());
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(previewSurface);
                requestBuilder.addTarget(previewImageReader.getSurface());
                // Both start as the template's regions; aeRegions changes with setParameters,
                // while defaultAeRegions stays as the fallback.
                aeRegions = requestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS);
                defaultAeRegions = requestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS);
                meteringEnabled = true;
                cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                    @Override
                    public void onConfigured(CameraCaptureSession newCaptureSession) {
                        synchronized (lock) {
                            try {
                                // The session is stored under lock before the first repeating
                                // request, and every later call that sends requests goes through
                                // this field.
                                captureSession = newCaptureSession;
                                applyFlashMode(flashMode, requestBuilder);
                                applyFocusMode(focusMode, requestBuilder);
                                applyFpsRange();
                                applyExposureCompensation();
                                applySceneMode();
                                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                            } catch (CameraAccessException e) {
                                Log.d("PfCamera2", "configure camera failed", e);
                            }
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        // configuration failures are ignored
                    }

                }, backgroundHandler);
            }
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Clears the picture and movement callbacks and closes the session, the readers and the
     * preview surface. The camera device, the background thread and the other callbacks stay as
     * they are; release closes the device and stops the thread.
     */
    @Override
    public void close() {
        synchronized (lock) {
            pictureCallback = null;
            autoFocusMovingCallback = null;
            if (captureSession != null) {
                captureSession.close();
            }
            if (previewImageReader != null) {
                previewImageReader.close();
            }
            if (captureImageReader != null) {
                captureImageReader.close();
            }
            if (previewSurface != null) {
                previewSurface.release();
            }
        }
    }

    /**
     * Besides storing the callback that receives the JPEG bytes, this starts a still capture at
     * once through lockFocus. The preview must already be running, because lockFocus uses
     * requestBuilder and captureSession.
     */
    @Override
    public void setPreviewCallback(PreviewCallback previewCallback) {
        synchronized (lock) {
            this.previewCallback = previewCallback;
            lockFocus();
        }
    }

    /**
     * Turns a tap into one 400 by 400 focus and metering rectangle in active-array coordinates. A
     * cancel capture resets autofocus first, then a tagged AF-start capture carries the rectangle,
     * and captureCallback reports the outcome and resumes the preview. The callback gets false
     * right away when the active array size is unknown, when neither region kind is supported, or
     * when a capture cannot be sent.
     */
    @Override
    public void triggerFocusAndMetering(boolean focusOnly ,
                                        Rect screenRegion ,
                                        Point point ,
                                        int weight,
                                        FocusCallback callback) {
        // The active array size is the coordinate space for Camera2 metering regions; only its
        // width and height are used below.
        Rect cropRegion = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if(cropRegion == null) {
            callback.onAutoFocusResult(false, Camera2Controller.this);
            return;
        }
        CameraParameters parameters = getParameters();
        boolean supportFocus = parameters.getMaxNumFocusAreas() > 0;
        // With focusOnly true, AE regions are left untouched even on a camera that supports them.
        boolean supportMeter = parameters.getMaxNumMeteringAreas() > 0 && !focusOnly;
        if(!supportFocus && !supportMeter) {
            callback.onAutoFocusResult(false, Camera2Controller.this);
            return;
        }

        // The point is scaled by the ratio of view size to array size on each axis, with no
        // rotation. For example, point (540, 960) in a 1080 by 1920 view over a 4000 by 3000 array
        // gives a centre of (2000, 1500).
        int cropCenterX = (int)(((float)point.x / (float)screenRegion.width()) * (float)cropRegion.width());
        int cropCenterY = (int)(((float)point.y / (float)screenRegion.height()) * (float)cropRegion.height());

        // Left and top are the centre minus 200, floored at 0. Centre (2000, 1500) gives the box
        // (1800, 1300) to (2200, 1700), and centre (100, 50) gives (0, 0) to (400, 400). The
        // weight is passed to MeteringRectangle unchanged.
        MeteringRectangle[] rects = new MeteringRectangle[] {
                new MeteringRectangle(Math.max(cropCenterX - 200, 0),
                        Math.max(cropCenterY - 200, 0), 400, 400,
                        weight)
        };

        synchronized (lock) {
            // Clear any previous check
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            try {
                captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                callback.onAutoFocusResult(false, Camera2Controller.this);
                Log.e("PfCamera2" , "triggerFocusAndMetering failed" , e);
                return;
            }

            // Only the region kinds the camera supports are written; the other kind keeps whatever
            // the builder already held.
            if (supportFocus) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rects);
            }
            if (supportMeter) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, rects);
            }

            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            // The tag is stored in the built request, and captureCallback recognises it when
            // clearing the trigger and restoring the preview.
            requestBuilder.setTag("FOCUS_TAG"); // we'll capture this later for resuming the preview
            try {
                // Stored before the capture so captureCallback can report to it, and cleared again
                // if the capture cannot be sent, so a later focus result finds no stale callback.
                focusCallback = callback;
                captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                focusCallback = null;
                callback.onAutoFocusResult(false, Camera2Controller.this);
                Log.e("PfCamera2", "triggerFocusAndMetering failed" , e);
            }
        }
    }

    @Override
    public void setAutoFocusMovingCallback(AutoFocusMovingCallback callback) {
        synchronized (lock) {
            autoFocusMovingCallback = callback;
        }
    }

    /**
     * Only the scene mode on the preview builder changes here. It reaches the camera the next time
     * the builder is sent, for example by a setParameters call that changes something or by the
     * end of a focus request.
     */
    @Override
    public void startFaceDetection() {
        synchronized (lock) {
            sceneModeOn = true;
            applySceneMode();
        }
    }

    @Override
    public void stopFaceDetection() {
        synchronized (lock) {
            sceneModeOn = false;
            applySceneMode();
        }
    }

    /**
     * Builds a snapshot of the characteristics and the current settings under lock. Changes made
     * to the returned object have no effect until it is passed to setParameters; a construction
     * failure, such as a missing stream configuration map, is rethrown.
     */
    @Override
    public CameraParameters getParameters() {
        Camera2Parameters parameters;
        synchronized (lock) {
            try {
                parameters = new Camera2Parameters(this);
            } catch (Throwable e) {
                throw Exceptions.propagate(e);
            }
        }
        return parameters;
    }

    /**
     * Compares each value from the parameters with the stored one and writes the changed ones into
     * the preview builder. Only flash, focus and zoom changes set changed and re-send the
     * repeating request; fps, exposure and metering regions are written but reach the camera with
     * the next request that is sent. The casts require an object obtained from getParameters.
     */
    @Override
    public void setParameters(CameraParameters parameters) {
        synchronized (lock) {
            // Sizes are only stored here; they take effect when the next setPreviewTexture
            // rebuilds the readers.
            previewSize = parameters.getPreviewSize();
            pictureSize = parameters.getPictureSize();
            String newFlashMode = parameters.getFlashMode();
            boolean changed = false;
            if (!TextUtils.equals(newFlashMode, flashMode)) {
                flashMode = newFlashMode;
                applyFlashMode(flashMode, requestBuilder);
                changed = true;
            }
            String newFocusMode = parameters.getFocusMode();
            // re-applied only when the focus mode changes
            if (!TextUtils.equals(newFocusMode, focusMode)) {
                focusMode = newFocusMode;
                applyFocusMode(focusMode, requestBuilder);
                changed = true;
            }
            // Zoom is compared by index; the ratio comes from the snapshot's zoom steps, so index
            // 50 in steps 100, 103, ..., 400 gives 250 / 100 = 2.5.
            int newZoomIndex = parameters.getZoom();
            if (newZoomIndex != zoomIndex) {
                zoomIndex = newZoomIndex;
                applyZoom(((Camera2Parameters) parameters).getZoomRatio());
                changed = true;
            }
            Range<Integer> newFpsRange = ((Camera2Parameters) parameters).getPreviewFpsRange();
            // A null range, which setPreviewFpsRange produces for an unsupported pair, leaves the
            // current range in place.
            if (newFpsRange != null && !newFpsRange.equals(fpsRange)) {
                fpsRange = newFpsRange;
                applyFpsRange();
            }
            int newExposureCompensation = parameters.getExposureCompensation();
            if (exposureCompensation != newExposureCompensation) {
                exposureCompensation = newExposureCompensation;
                applyExposureCompensation();
            }
            // Regions are replaced on every call, not only on change. An empty list gives an empty
            // array, which applyMeteringRegions replaces with the template regions.
            aeRegions = toMeteringRectangles(parameters.getMeteringAreas());
            applyMeteringRegions();
            // Before startPreview the builder is null, so values are only stored; flash, focus,
            // fps, exposure and scene mode are written into the builder when the session is
            // configured.
            if (changed && requestBuilder != null) {
                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                } catch (Throwable e) {
                    Log.e("PfCamera2", "setCameraParameter failed", e);
                }
            }
        }
    }

    /**
     * Replaces the preview surface and both readers, sizing them from the current previewSize and
     * pictureSize. The old objects are released or closed first.
     */
    private void createSurfaces(PreviewTexture previewTexture) {
        synchronized (lock) {
            SurfaceTexture surfaceTexture = previewTexture.getSurfaceTexture();
            // Without a SurfaceTexture nothing changes, and the previous surface and readers stay
            // in use.
            if (surfaceTexture == null) {
                return;
            }
            if (previewSurface != null) {
                previewSurface.release();
            }
            if (previewImageReader != null) {
                previewImageReader.close();
            }
            if (captureImageReader != null) {
                captureImageReader.close();
            }
            previewSurface = new Surface(surfaceTexture);
            // Both readers hold one image; each listener has to close an image before the next one
            // can be delivered.
            previewImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 1);
            captureImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
            previewImageReader.setOnImageAvailableListener(previewImageListener, backgroundHandler);
            captureImageReader.setOnImageAvailableListener(pictureImageListener, backgroundHandler);
        }
    }

    /**
     * Shared teardown for release and for device disconnects or errors, which call it on the
     * background thread. It closes the readers, the device and the preview surface and sets their
     * fields to null. pictureCallback is cleared only when a preview reader existed;
     * previewCallback is always cleared.
     */
    private void closeResources() {
        synchronized (lock) {
            if (previewImageReader != null) {
                previewImageReader.close();
                previewImageReader = null;
                pictureCallback = null;
            }
            if (captureImageReader != null) {
                captureImageReader.close();
                captureImageReader = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (previewSurface != null) {
                previewSurface.release();
            }
            previewSurface = null;
            previewCallback = null;
        }
    }

    /**
     * quitSafely lets messages that are already due run before the looper stops, and join blocks
     * until the thread has ended; an interrupt ends the wait early.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            try {
                backgroundThread.quitSafely();
                backgroundThread.join();
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Maps Camera1 flash strings onto a Camera2 AE mode and flash mode. For "on", "auto" and
     * "red-eye", AE controls the flash and FLASH_MODE stays OFF; only "torch" uses
     * FLASH_MODE_TORCH with plain AE. Unknown strings leave the builder unchanged.
     */
    private void applyFlashMode(String mode, CaptureRequest.Builder builder) {
        if (!flashAvailable || builder == null) {
            return;
        }
        // The mode must not be null, since a switch on a null String throws NullPointerException.
        switch (mode) {
            case "off":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                break;
            case "on":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                break;
            case "auto":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                break;
            case "torch":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            case "red-eye":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                break;
            default:
                // nothing
        }
    }

    /**
     * Maps Camera1 focus strings onto CONTROL_AF_MODE. The mode must not be null, since a switch
     * on a null String throws, and unknown strings leave the builder unchanged.
     */
    private void applyFocusMode(String mode, CaptureRequest.Builder builder) {
        if (builder == null) {
            return;
        }
        switch (mode) {
            case "auto":
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                break;
            case "macro":
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_MACRO);
                break;
            case "continuous-picture":
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                break;
            case "continuous-video":
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                break;
            case "edof":
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_EDOF);
                break;
            case "fixed": // fall through
            case "infinity":
                try {
                    // When supportsHardwareLevel(LEGACY) is true, "fixed" and "infinity" turn
                    // autofocus off and set the focus distance to 0 diopters, which is infinity;
                    // otherwise the builder is left as it is.
                    if (supportsHardwareLevel(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)) {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
                    }
                } catch (Throwable t) {
                    Log.d("PfCamera2", "set focus mode to infinity failed");
                }
                break;
            default:
            // nothing
        }
    }

    /**
     * Writes a centred crop region for the zoom ratio into the shared preview builder, not into
     * any other builder. A ratio above the maximum digital zoom, or missing characteristics,
     * leaves the crop unchanged.
     */
    private void applyZoom(float zoomRatio) {
        if (requestBuilder == null) {
            return;
        }

        // For example, with a maximum of 4.0, a ratio of 4.0 passes and 4.01 returns without
        // changing the crop.
        final Float maxZoomRatio = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxZoomRatio == null || maxZoomRatio < zoomRatio) {
            return;
        }

        final Rect cropRegion = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (cropRegion == null) {
            return;
        }

        // A 4000 by 3000 array at ratio 2.0 gives a 2000 by 1500 crop with left 1000 and top 750,
        // so the rectangle is (1000, 750) to (3000, 2250); ratio 1.0 gives the full array.
        int xDiff = (int) Math.floor(cropRegion.width() / zoomRatio);
        int yDiff = (int) Math.floor(cropRegion.height() / zoomRatio);

        int left = (cropRegion.width() - xDiff) / 2;
        int top = (cropRegion.height() - yDiff) / 2;

        final Rect rect = new Rect(left,
                top,
                left + xDiff,
                top + yDiff);

        // The rectangle is measured from the array's origin at (0, 0).
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
    }

    private void applyFpsRange() {
        if (fpsRange == null || requestBuilder == null) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
    }

    private void applyExposureCompensation() {
        if (requestBuilder == null) {
            return;
        }
        // The value is sent in compensation steps exactly as stored, with no check against the
        // camera's range here.
        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
    }

    /**
     * Writes aeRegions into the builder, or the template defaults when aeRegions holds no
     * rectangles.
     */
    private void applyMeteringRegions() {
        if (requestBuilder == null) {
            return;
        }
        // fall back to the default regions when none are set
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, CollectionUtils.isEmpty(aeRegions) ? defaultAeRegions : aeRegions);
    }

    /**
     * Writes the scene mode chosen by sceneModeOn into the builder; nothing is sent to the camera
     * here.
     */
    private void applySceneMode() {
        if (requestBuilder == null) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneModeOn ? CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY : CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
    }

    /**
     * On a LEGACY device only LEGACY matches. Any other level is compared by its raw SDK constant
     * value with <= (LIMITED 0, FULL 1, LEGACY 2, LEVEL_3 3), so a FULL device supports LIMITED (0
     * <= 1) but not LEGACY (2 <= 1 is false). A missing level gives false.
     */
    private boolean supportsHardwareLevel(int targetLevel) {
        final Integer integer = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        boolean supports = false;
        if (integer != null) {
            supports = integer == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ?
                    targetLevel == integer :
                    targetLevel <= integer;
        }
        return supports;
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    private void lockFocus() {
        // focusState is set before the capture is sent, so the first result for this request is
        // already read as the lock step.
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
            focusState = STATE_WAITING_LOCK;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.d("PfCamera2", "lock focus failed", e);
        }
        // The trigger goes back to IDLE right after the request is built, even when sending
        // failed, so later builds of the shared builder do not start autofocus again.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * Run the precapture sequence for capturing a still image. This method
     * should be called when we get a response in {@link CameraCaptureSession.CaptureCallback}
     * from {@link #lockFocus()}.
     */
    private void runPrecaptureSequence() {
        // Called under lock from processAutoFocusState once focus is locked but AE has not
        // converged; focusState is set before sending, like in lockFocus.
        try {
            // This is how to tell the camera to trigger.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #captureCallback to wait for the precapture sequence to be set.
            focusState = STATE_WAITING_PRECAPTURE;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.d("PfCamera2", "runPrecaptureSequence failed", e);
        }
        // Resetting the trigger keeps later preview requests built from the shared builder from
        // starting another precapture sequence.
        requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
    }

    /**
     * Builds a separate still request that targets only the JPEG reader and copies the current
     * flash mode, focus mode and crop into it. The repeating preview is stopped before the single
     * capture is submitted, and nothing in this method restarts it.
     */
    private void captureStillPicture() {
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(captureImageReader.getSurface());
            applyFlashMode(flashMode, builder);
            applyFocusMode(focusMode, builder);
            // A full snapshot is built just to read the zoom ratio for the current zoom index.
            final Camera2Parameters cameraParameters = new Camera2Parameters(this);
            applyZoom(cameraParameters.getZoomRatio());
            // applyZoom writes the crop into requestBuilder, so it is copied from there; when
            // applyZoom returns early, the builder's earlier crop, possibly none, is copied.
            builder.set(CaptureRequest.SCALER_CROP_REGION, requestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
            captureSession.stopRepeating();
            // No callback is registered for the still request, so its result never reaches
            // captureCallback; the picture arrives through pictureImageListener.
            captureSession.capture(builder.build(), null, null);
        } catch (CameraAccessException e) {
            Log.d("PfCamera2", "captureStillPicture failed", e);
        }
    }

    /**
     * Checks the API level, fills a builder for the requested facing and constructs the
     * controller, which starts opening the camera. It throws when no camera matches or a required
     * value is missing.
     */
    public static Camera2Controller create(CameraFacing facing) {
        // Camera2 is only supported on 21+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new IllegalStateException("Api level is too low, camera2 requires at least api 21");
        }

        CameraConfigBuilder cameraConfigBuilder = new CameraConfigBuilder();
        configureBuilder(facing, (CameraManager) PfCommon.getContext().getSystemService(Context.CAMERA_SERVICE), cameraConfigBuilder);

        // pictureSize is not checked here; the constructor's null check covers it.
        if (cameraConfigBuilder.cameraId == null || cameraConfigBuilder.manager == null || cameraConfigBuilder.previewSize == null) {
            throw new IllegalStateException("Can't find camera id for facing=" + facing);
        }

        return cameraConfigBuilder.build();
    }

    /**
     * Scans every camera id. Each camera with the right facing, a stream configuration map and at
     * least one JPEG size overwrites the builder, so the last match in getCameraIdList order wins,
     * while findCameraId returns the first. Any failure is rethrown through Exceptions.propagate.
     */
    private static void configureBuilder(CameraFacing facing, CameraManager cameraManager, CameraConfigBuilder cameraConfigBuilder) {
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer integer = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Cameras whose lens facing is not front or back map to null and are skipped.
                CameraFacing cameraFacing = facingByCameraId.get(integer);
                if (cameraFacing != null && cameraFacing == facing) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) {
                        continue;
                    }
                    Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
                    if (jpegSizes == null || jpegSizes.length == 0) {
                        continue;
                    }

                    // The largest size by area is chosen for each format; among 1920x1080
                    // (2,073,600 pixels) and 1440x1080 (1,555,200 pixels), 1920x1080 wins.
                    Size largestPreview = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)), new Camera2Controller.SizeComparator());
                    Size largestPicture = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new Camera2Controller.SizeComparator());
                    cameraConfigBuilder
                            .setCameraManager(cameraManager)
                            .setCameraId(cameraId)
                            .setPreviewSize(new CameraSize(largestPreview.getWidth(), largestPreview.getHeight()))
                            .setPictureSize(new CameraSize(largestPicture.getWidth(), largestPicture.getHeight()));
                }
            }
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Reads lens facing and sensor orientation for the given id; both must be present, and a
     * facing other than front or back makes toCameraFacing throw, which is rethrown through
     * Exceptions.propagate.
     */
    public static CameraInfo getCameraInfo(String cameraId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new IllegalStateException("Api level is too low, camera2 requires at least api 21");
        }

        try {
            CameraManager cameraManager = (CameraManager) Preconditions2.checkNotNull(PfCommon.getContext().getSystemService(Context.CAMERA_SERVICE));
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer facing = Preconditions2.checkNotNull(characteristics.get(CameraCharacteristics.LENS_FACING));
            Integer orientation = Preconditions2.checkNotNull(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
            return new CameraInfo(toCameraFacing(facing), orientation);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Unboxes the value for the switch, so the argument must not be null; getCameraInfo checks
     * this before calling.
     */
    private static PfCameraFactory.CameraFacing toCameraFacing(Integer facing) {
        switch (facing) {
            case CameraCharacteristics.LENS_FACING_FRONT:
                return PfCameraFactory.CameraFacing.CAMERA_FACING_FRONT;
            case CameraCharacteristics.LENS_FACING_BACK:
                return PfCameraFactory.CameraFacing.CAMERA_FACING_BACK;
            default:
                throw new UnsupportedOperationException("We only support front, back camera!!");
        }
    }

    /**
     * Returns the first id in getCameraIdList order whose facing matches. Unlike configureBuilder,
     * it does not check for stream configurations or JPEG sizes, and it throws
     * NoSuchElementException when nothing matches.
     */
    public static String findCameraId(CameraFacing facing) {
        try {
            CameraManager cameraManager = (CameraManager) Preconditions2.checkNotNull(PfCommon.getContext().getSystemService(Context.CAMERA_SERVICE));
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer integer = characteristics.get(CameraCharacteristics.LENS_FACING);
                CameraFacing cameraFacing = facingByCameraId.get(integer);
                if (cameraFacing != null && cameraFacing == facing) {
                    return cameraId;
                }
            }
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
        throw new NoSuchElementException("Can't find camera with facing info: " + facing);
    }

    /**
     * Returns the ids in the manager's order as an immutable list; any failure is logged and
     * yields an empty list.
     */
    public static List<String> getCameraIds() {
        try {
            ImmutableList.Builder<String> builder = ImmutableList.builder();
            CameraManager cameraManager = (CameraManager) Preconditions2.checkNotNull(PfCommon.getContext().getSystemService(Context.CAMERA_SERVICE));


            builder.add(cameraManager.getCameraIdList());
            return builder.build();
        } catch (Throwable e) {
            Log.e("PfCamera2", "getCameraIds failed", e);
            return Collections.emptyList();
        }

    }

    /**
     * Snapshot of the camera's capabilities and the controller's settings at creation time.
     * Setters change only this object, and setParameters reads the values back and applies the
     * ones that differ. Zoom is exposed as an index into a list of percentages.
     */
    private static final class Camera2Parameters implements CameraParameters {

        private final List<CameraSize> previewSizes;

        private final List<CameraSize> pictureSizes;

        private CameraSize previewSize;

        private CameraSize pictureSize;

        private String flashMode;

        private String focusMode;

        /**
         * Zoom ratios in percent, starting at 100; a zoom index selects an entry, and getMaxZoom
         * is the last valid index.
         */
        private final List<Integer> zoomSteps = new ArrayList<>();

        private final float maxZoom;

        private final List<String> flashModes;

        private final List<String> focusModes;

        private final int maxAfRegions;

        private final int maxAeRegions;

        private int zoomIndex;

        private final Range<Integer>[] fpsRanges;

        private Range<Integer> previewFpsRange;

        private final Range<Integer> exposureCompensationRange;

        private final int maxFaces;

        private final float exposureCompensationStep;

        private int exposureCompensation;

        private List<CameraController.MeteringArea> meteringAreas;

        private Camera2Parameters(Camera2Controller controller) {
            final StreamConfigurationMap map = controller.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            final Size[] yuvSizes = Preconditions2.checkNotNull(map).getOutputSizes(ImageFormat.YUV_420_888);
            final Size[] jpegSizes = Preconditions2.checkNotNull(map).getOutputSizes(ImageFormat.JPEG);
            // Lists.transform returns a lazy view, so a new CameraSize is created each time an
            // element of these lists is read.
            previewSizes = Lists.transform(Lists.newArrayList(yuvSizes), sizeConverter);
            pictureSizes = Lists.transform(Lists.newArrayList(jpegSizes), sizeConverter);
            previewSize = new CameraSize(controller.previewSize.getWidth(), controller.previewSize.getHeight());
            pictureSize = new CameraSize(controller.pictureSize.getWidth(), controller.pictureSize.getHeight());
            flashMode = controller.flashMode;
            focusMode = controller.focusMode;
            flashModes = getFlashModeList(controller.characteristics);
            focusModes = getFocusModeList(controller.characteristics);
            Integer afMaxRegions = controller.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            maxAfRegions = afMaxRegions != null ? afMaxRegions: 0;
            Integer aeMaxRegions = controller.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            maxAeRegions = aeMaxRegions != null ? aeMaxRegions : 0;
            zoomIndex = controller.zoomIndex;
            Float maxZoomRatio = controller.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // A missing maximum zoom becomes 0, which leaves zoomSteps empty and makes
            // isZoomSupported false.
            maxZoom = maxZoomRatio != null ? maxZoomRatio : 0;

            // zoom steps in percent, from 100 up to the max zoom in 101 steps
            if (maxZoom >= 1) {
                // For a maximum of 4.0 the factor is 3 and next is 400, so step i is 100 + 3i:
                // 100, 103, ..., 397, 400, which is 101 entries.
                float factor = maxZoom - 1;
                int next = (int) (maxZoom * 100);
                for (int i = 0; i < 101; i ++) {
                    int steps = (int) (i * factor);
                    // On the last pass, truncation can leave the step below next; next is then
                    // added directly, so the list always ends at the maximum.
                    if (i + 1 == 101 && steps + 100 < next) {
                        zoomSteps.add(next);
                        break;
                    }

                    int v = steps + 100;
                    // Stops as soon as a step reaches the maximum. With a maximum of 1.0, the
                    // factor is 0 and next is 100, so the list is just [100].
                    if (v >= next) {
                        zoomSteps.add(next);
                        break;
                    }
                    zoomSteps.add(v);
                }
            }

            // Camera2 fps ranges are whole frames per second; getSupportedPreviewFpsRange and
            // setPreviewFpsRange convert to and from Camera1 units.
            fpsRanges = controller.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            exposureCompensationRange = controller.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Rational rationalStep = controller.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            exposureCompensationStep = rationalStep != null ? rationalStep.floatValue() : 0;
            exposureCompensation = controller.exposureCompensation;
            Integer maxFaceCount = controller.characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
            maxFaces = maxFaceCount != null ? maxFaceCount : 0;
            // Metering areas are null until the controller has started a preview, and otherwise
            // copied from its current AE regions.
            meteringAreas = controller.meteringEnabled ? toMeteringAreas(controller.aeRegions) : null;
        }

        /**
         * Stateless converter shared by every snapshot, used to turn Camera2 Size values into
         * CameraSize.
         */
        private static final Function<Size, CameraSize> sizeConverter = new Function<Size, CameraSize>() {

            @Override
            public CameraSize apply(Size input) {
                return toCameraSize(input);
            }

            public CameraSize toCameraSize(Size input) {
                Preconditions2.checkNotNull(input);
                return new CameraSize(input.getWidth(), input.getHeight());
            }
        };

        @Override
        public List<CameraSize> getSupportedPreviewSizes() {
            return previewSizes;
        }

        @Override
        public List<CameraSize> getSupportedPictureSizes() {
            return pictureSizes;
        }

        @Override
        public CameraSize getPreviewSize() {
            return previewSize;
        }

        @Override
        public void setPreviewSize(int width, int height) {
            previewSize = new CameraSize(width, height);
        }

        @Override
        public CameraSize getPictureSize() {
            return pictureSize;
        }

        @Override
        public void setPictureSize(int width, int height) {
            pictureSize = new CameraSize(width, height);
        }

        @Override
        public List<String> getSupportedFlashModes() {
            return flashModes;
        }

        @Override
        public String getFlashMode() {
            return flashMode;
        }

        @Override
        public void setFlashMode(String flashMode) {
            this.flashMode = flashMode;
        }

        @Override
        public List<String> getSupportedFocusModes() {
            return focusModes;
        }

        @Override
        public String getFocusMode() {
            return focusMode;
        }

        @Override
        public void setFocusMode(String focusMode) {
            this.focusMode = focusMode;
        }

        @Override
        public int getMaxNumFocusAreas() {
            return maxAfRegions;
        }

        @Override
        public int getMaxNumMeteringAreas() {
            return maxAeRegions;
        }

        @Override
        public List<CameraController.MeteringArea> getMeteringAreas() {
            return meteringAreas;
        }

        @Override
        public void setMeteringAreas(List<CameraController.MeteringArea> meteringAreas) {
            this.meteringAreas = meteringAreas;
        }

        @Override
        public int getZoom() {
            return zoomIndex;
        }

        @Override
        public void setZoom(int index) {
            zoomIndex = index;
        }

        @Override
        public boolean isZoomSupported() {
            // True even when the maximum is exactly 1.0, where the only zoom step is 100.
            return maxZoom >= 1;
        }

        @Override
        public int getMaxZoom() {
            // With steps up to a 4.0 maximum this is 100; with no steps it is -1.
            return zoomSteps.size() -1;
        }

        @Override
        public List<Integer> getZoomRatios() {
            return zoomSteps;
        }

        @Override
        public int getExposureCompensation() {
            return exposureCompensation;
        }

        @Override
        public void setExposureCompensation(int value) {
            exposureCompensation = value;
        }

        @Override
        public int getMaxExposureCompensation() {
            // Both limits are in compensation steps and fall back to 0 when the camera reports no
            // range.
            return exposureCompensationRange != null ? exposureCompensationRange.getUpper() : 0;
        }

        @Override
        public int getMinExposureCompensation() {
            return exposureCompensationRange != null ? exposureCompensationRange.getLower() : 0;
        }

        @Override
        public float getExposureCompensationStep() {
            return exposureCompensationStep;
        }

        @Override
        public int getMaxNumDetectedFaces() {
            return maxFaces;
        }

        /**
         * Only checks the argument; the format is not stored, and the preview reader always uses
         * YUV_420_888.
         */
        @Override
        public void setPreviewFormat(int ignored) {
            if (ignored != ImageFormat.NV21 && ignored != ImageFormat.YUV_420_888) {
                throw new IllegalArgumentException("Only support ImageFormat.NV21 and ImageFormat.YUV_420_888");
            }
        }

        /**
         * Scales each range by 1000 into Camera1 units, so [15, 30] becomes {15000, 30000}.
         */
        @Override
        public List<int[]> getSupportedPreviewFpsRange() {
            if (CollectionUtils.isEmpty(fpsRanges)) {
                return Collections.emptyList();
            } else {
                ImmutableList.Builder<int[]> builder = ImmutableList.builder();
                for (Range<Integer> range : fpsRanges) {
                    builder.add(new int[] {
                            range.getLower() * 1000,
                            range.getUpper() * 1000}
                    );
                }
                return builder.build();
            }

        }

        /**
         * Integer division maps (15000, 30000) to 15 and 30, which must match a supported range
         * exactly; (14999, 30000) becomes 14 and 30 and matches nothing.
         */
        @Override
        public void setPreviewFpsRange(int min, int max) {
            // incoming values are Camera1-style fps, scaled by 1000
            min = min / 1000;
            max = max / 1000;
            // The loop reads fpsRanges directly, so the camera must report its fps ranges for this
            // call to work.
            for (Range<Integer> range : fpsRanges) {
                if ( range.getLower() == min && range.getUpper() == max) {
                    previewFpsRange = new Range<>(min, max);
                    return;
                }
            }
            // No matching range gives null, which setParameters treats as keeping the current
            // range.
            previewFpsRange = null;
        }

        private Range<Integer> getPreviewFpsRange() {
            return previewFpsRange;
        }

        /**
         * Converts the selected percentage to a ratio, for example 250 to 2.5; the index must be a
         * valid position in zoomSteps.
         */
        private float getZoomRatio() {
            return zoomSteps.get(zoomIndex) / 100.0f;
        }

        /**
         * "off" is always listed; "auto", "on" and "torch" are added whenever the unit has a
         * flash, and "red-eye" only when that AE mode is also offered. FLASH_INFO_AVAILABLE must
         * be present.
         */
        private static List<String> getFlashModeList(CameraCharacteristics characteristics) {
            ImmutableList.Builder<String> builder = ImmutableList.builder();
            builder.add("off");
            if (Preconditions2.checkNotNull(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                builder.add("auto");
                builder.add("on");
                builder.add("torch");
                int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                if (modes != null) {
                    for (int mode : modes) {
                        if (mode == CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE) {
                            builder.add("red-eye");
                        }
                    }
                }
            }
            return builder.build();
        }

        /**
         * The set drops duplicates while keeping the device's order, which also decides the
         * constructor's fallback focus mode; AF values not matched below are dropped.
         */
        private static List<String> getFocusModeList(CameraCharacteristics characteristics) {
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            final int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (modes != null) {
                for (int mode : modes) {
                    switch (mode) {
                        case CameraMetadata.CONTROL_AF_MODE_AUTO:
                            builder.add("auto");
                            break;
                        case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                            builder.add("continuous-picture");
                            break;
                        case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                            builder.add("continuous-video");
                            break;
                        case CameraMetadata.CONTROL_AF_MODE_EDOF:
                            builder.add("edof");
                            break;
                        case CameraMetadata.CONTROL_AF_MODE_MACRO:
                            builder.add("macro");
                            break;
                        case CameraMetadata.CONTROL_AF_MODE_OFF:
                            // AF mode OFF is offered as "infinity"; applyFocusMode also accepts
                            // "fixed", which this list never contains.
                            builder.add("infinity");
                            break;
                        default:
                            // noop
                    }
                }
            }
            return ImmutableList.copyOf(builder.build());
        }
    }

    /**
     * Collects the four values the constructor needs; its setters and build are private, so only
     * Camera2Controller can fill and use it.
     */
    static final class CameraConfigBuilder {

        private CameraManager manager;

        private String cameraId;

        private CameraSize previewSize;

        private CameraSize pictureSize;

        private CameraConfigBuilder setCameraManager(CameraManager manager) {
            this.manager = manager;
            return this;
        }

        private CameraConfigBuilder setCameraId(String id) {
            this.cameraId = id;
            return this;
        }

        private CameraConfigBuilder setPreviewSize(CameraSize previewSize) {
            this.previewSize = previewSize;
            return this;
        }

        private CameraConfigBuilder setPictureSize(CameraSize pictureSize) {
            this.pictureSize = pictureSize;
            return this;
        }

        /**
         * Hands this builder to the private constructor, which requires all four fields to be
         * non-null.
         */
        private Camera2Controller build() {
            return new Camera2Controller(this);
        }
    }

    /**
     * Orders sizes by pixel area only, so two sizes of equal area compare as equal whatever their
     * shapes.
     */
    private static class SizeComparator implements
            Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            return compareSizesByArea(lhs, rhs);
        }

        /**
         * Comparing 1920x1080 with 1440x1080 gives signum(2,073,600 - 1,555,200) = 1.
         */
        public int compareSizesByArea(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Null in gives null out; otherwise each rectangle's bounds and weight become one
     * MeteringArea, in the same order.
     */
    private static List<MeteringArea> toMeteringAreas(MeteringRectangle[] meteringRectangles) {
        if (meteringRectangles == null) {
            return null;
        }
        final List<MeteringArea> meteringAreas = new ArrayList<>();
        for (MeteringRectangle meteringRectangle : meteringRectangles) {
            meteringAreas.add(new MeteringArea(meteringRectangle.getRect(), meteringRectangle.getMeteringWeight()));
        }
        return meteringAreas;
    }

    /**
     * Inverse of toMeteringAreas: null stays null, an empty list gives an empty array, and each
     * area's rect and weight become a MeteringRectangle.
     */
    private static MeteringRectangle[] toMeteringRectangles(List<MeteringArea> meteringAreas) {
        if (meteringAreas == null) {
            return null;
        }
        final MeteringRectangle[] r = new MeteringRectangle[meteringAreas.size()];
        for (int i = 0; i < meteringAreas.size(); i++) {
            r[i] = new MeteringRectangle(meteringAreas.get(i).rect, meteringAreas.get(i).weight);
        }
        return r;
    }
}
