/*
 * Adapts the platform android.hardware.Camera API to CameraController. create finds a camera id by
 * facing and opens it, and the controller methods then forward to that one Camera object, wrapping
 * platform callbacks so they report this controller. Camera1Parameters wraps one Camera.Parameters
 * snapshot and translates sizes, area lists and flash and focus mode strings through the static
 * maps. Edits stay in the snapshot until setParameters hands it back to the camera. Static helpers
 * list camera ids as string indices and look up facing and orientation by id.
 */
package com.pf.pfcamera.camera1;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Parsers;
import com.pf.common.utility.StringUtils2;
import com.pf.common.base.Preconditions2;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.pfcamera.CameraController;
import com.pf.pfcamera.PfCameraFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Camera1Controller implements CameraController
{
	/**
	 * Translates the platform facing constant to the enum; a facing not in the map yields null and
	 * so never matches in findCameraInfo.
	 */
	private final static Map<Integer, PfCameraFactory.CameraFacing> FACING_BY_ID =	ImmutableMap.<Integer, PfCameraFactory.CameraFacing>builder()
																				.put(Camera.CameraInfo.CAMERA_FACING_FRONT, PfCameraFactory.CameraFacing.CAMERA_FACING_FRONT)
																				.put(Camera.CameraInfo.CAMERA_FACING_BACK, PfCameraFactory.CameraFacing.CAMERA_FACING_BACK)
																				.build();

	/**
	 * Keys are platform flash constants, values the strings exposed through CameraParameters;
	 * reading looks up key to value, setting searches value to key.
	 */
	private final static Map<String, String> FLASH_MODES = ImmutableMap.<String, String>builder()
																	  	.put(Camera.Parameters.FLASH_MODE_OFF, "off")
																	  	.put(Camera.Parameters.FLASH_MODE_AUTO, "auto")
																	  	.put(Camera.Parameters.FLASH_MODE_ON, "on")
																	  	.put(Camera.Parameters.FLASH_MODE_RED_EYE, "red-eye")
																	  	.put(Camera.Parameters.FLASH_MODE_TORCH, "torch")
																	  	.build();
	
	/**
	 * Same two-way role as FLASH_MODES for focus modes; platform modes missing from it are dropped
	 * from getSupportedFocusModes.
	 */
	private final static Map<String, String> FOCUS_MODES = ImmutableMap.<String, String>builder()
				  													   .put(Camera.Parameters.FOCUS_MODE_AUTO, "auto")
				  													   .put(Camera.Parameters.FOCUS_MODE_INFINITY, "infinity")
				  													   .put(Camera.Parameters.FOCUS_MODE_MACRO, "macro")
				  													   .put(Camera.Parameters.FOCUS_MODE_FIXED, "fixed")
				  													   .put(Camera.Parameters.FOCUS_MODE_EDOF, "edof")
				  													   .put(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, "continuous-video")
				  													   .put(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, "continuous-picture")
				  													   .build();
	/**
	 * Overwritten by each triggerFocusAndMetering call rather than allocated per call.
	 */
	private final Rect focusArea = new Rect();
	private final Camera camera;
	
	private Camera1Controller(final Camera camera) {
		this.camera = Preconditions2.checkNotNull(camera);
	}
	
	@Override
	public void setPictureCallback(final PictureCallback cb)
	{
		// A null cb unregisters the platform preview callback, stopping frame delivery.
		if (cb == null) {
			camera.setPreviewCallback(null);
		}
		else {
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					cb.onPreviewFrame(data, Camera1Controller.this);
				}
			});
		}
	}

	@Override
	public void setPreviewTexture(PreviewTexture texture) {
		try
		{
			camera.setPreviewTexture(texture.getSurfaceTexture());
		}
		catch (Throwable e)
		{
			// Any failure, including the checked IOException setPreviewTexture can throw, is
			// rethrown through Exceptions.propagate, so this method needs no throws clause.
			throw Exceptions.propagate(e);
		}
	}
	
	@Override
	public void startPreview() {
		try
		{
			camera.startPreview();
		}
		catch (Throwable e)
		{
			throw Exceptions.propagate(e);
		}
	}

	@Override
	public void release() {
		camera.release();
	}

	@Override
	public void close() {
		// The frame callback is cleared before the preview stops; the camera stays open until
		// release.
		camera.setPreviewCallback(null);
		camera.stopPreview();
	}
	
	@Override
	public void setPreviewCallback(final PreviewCallback cb)
	{
		// No shutter callback is passed: the raw-image stage is forwarded as onShutter and the
		// JPEG stage delivers its bytes through onPictureTaken; a null cb still takes the picture
		// but reports nothing.
		camera.takePicture(
				null, 
				new Camera.PictureCallback()
				{
					@Override
					public void onPictureTaken(byte[] data, Camera camera)
					{
						if (cb != null)
							cb.onShutter();
					}
				}, 
				new Camera.PictureCallback()
				{
					@Override
					public void onPictureTaken(byte[] data, Camera camera)
					{
						if (cb != null)
							cb.onPictureTaken(data, Camera1Controller.this);
					}
				});
	}

	@Override
	public void triggerFocusAndMetering(
							final boolean focusOnly,
							final Rect previewSize,
							final Point afPoint,
							final int width,
							final FocusCallback cb)
	{
		try
		{
			Camera.Parameters parameters = camera.getParameters();
			// Focus areas are used whenever the device supports any, metering areas only when
			// supported and focusOnly is false; with neither, cb reports failure at once.
			boolean doFocusAreas    = parameters.getMaxNumFocusAreas() > 0;
	        boolean doMeteringAreas = parameters.getMaxNumMeteringAreas() > 0 && !focusOnly;
	        if(!doFocusAreas && !doMeteringAreas)
	        {
	            cb.onAutoFocusResult(false, Camera1Controller.this);
	            return;
	        }

            // A zero width or height makes the division below throw ArithmeticException, which the
            // catch turns into a failed result.
            int deviceWidth = previewSize.width();
            int deviceHeight = previewSize.height();
            
            final int focusAreaSize = 200;
            // Map the touch point into the camera area space (-1000..1000).
            int focusXPoint = (afPoint.x * 2000 / deviceWidth - 1000);
            // Example: a 1000x800 view and point (500, 200) give x = 500*2000/1000-1000 = 0 and y
            // = 200*2000/800-1000 = -500.
            int focusYPoint = (afPoint.y * 2000 / deviceHeight - 1000);

            // Builds a 400x400 square centred on the mapped point, each edge clamped into
            // -1000..1000.
            focusArea.set(clamp(-1000, 1000, focusXPoint - focusAreaSize),
                    clamp(-1000,1000, focusYPoint - focusAreaSize),
                    clamp(-1000,1000, focusXPoint + focusAreaSize),
                    clamp(-1000,1000, focusYPoint + focusAreaSize));

            String msg = "focusArea=" + focusArea + ", width=" + focusArea.width() + ", height=" + focusArea.height();
            Log.d("PfCamera1",msg);

            // Any clamping shrinks a side below 400, so a point within 200 units of an edge is
            // rejected: x = -900 gives edges -1000 and -700, width 300. This path only clears the
            // live-makeup focus flag and returns without calling cb.
            if(focusArea.width() != 400 || focusArea.height() != 400)
            {
                Log.d("PfCamera1","focusArea out of boundary.");
                LiveMakeupCtrl.setFocusMoving(false);
                return;
            }
            final List<Camera.Area> afAreaList = new ArrayList<>();
            // The width argument becomes the area weight, and the same list serves both focus and
            // metering.
            afAreaList.add(new Camera.Area(focusArea, width));

            if(doFocusAreas)
            	parameters.setFocusAreas(afAreaList);
            
            if(doMeteringAreas)
            	parameters.setMeteringAreas(afAreaList);

            // The areas take effect only once the edited parameters are written back here, before
            // autoFocus starts.
            camera.setParameters(parameters);
            // With metering areas only, success is reported here and autoFocus below is skipped,
            // so cb is called once.
            if (!doFocusAreas) {
            	cb.onAutoFocusResult(true, Camera1Controller.this);
            	return;
            }
            
            camera.autoFocus(new Camera.AutoFocusCallback()
            {
				@Override
				public void onAutoFocus(boolean success, Camera camera)
				{
					cb.onAutoFocusResult(success, Camera1Controller.this);
				}
            });
		}
		catch (Throwable e)
		{
			// An exception from reading or writing parameters or starting autofocus is logged and
			// reported to cb as failure.
			Log.e("PfCamera1", "autoFocus failed", e);
			cb.onAutoFocusResult(false, Camera1Controller.this);
		}
	}

	@Override
	public void setDisplayOrientation(int displayOrientation)
	{
		camera.setDisplayOrientation(displayOrientation);
	}

	@Override
	public void setAutoFocusMovingCallback(final AutoFocusMovingCallback callback)
	{
		// The platform start flag is passed through as the focused argument: true when focus
		// movement starts, false when it stops.
		camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback()
		{
			@Override
			public void onAutoFocusMoving(boolean start, Camera camera)
			{
				callback.onAutoFocusMoving(start, Camera1Controller.this);
			}
		});
	}

	
	@Override
	public void startFaceDetection()
	{
		camera.startFaceDetection();
	}

	@Override
	public void stopFaceDetection()
	{
		camera.stopFaceDetection();
	}

	@Override
	public CameraParameters getParameters()
	{
		// Each call wraps a fresh Camera.Parameters snapshot; changes to it do nothing until
		// passed to setParameters.
		return new Camera1Parameters(camera.getParameters());
	}

	@Override
	public void setParameters(CameraParameters cameraParameters) {
		// Only Camera1Parameters objects are accepted; any other CameraParameters fails this cast
		// with ClassCastException.
		Camera1Parameters cc1_params = (Camera1Parameters) cameraParameters;
		camera.setParameters(cc1_params.parameters);
	}
	
	public static Camera1Controller create(PfCameraFactory.CameraFacing cameraFacing) {
		int    cameraId = findCameraId(cameraFacing);
		// When no camera has the requested facing, findCameraId falls back to id 0, so the opened
		// camera may face the other way.
		return new Camera1Controller(Camera.open(cameraId));
	}
	
	public static List<String> getCameraIds() {
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		
		// Ids are the decimal strings 0 to n-1 accepted by getCameraInfo; with no cameras the list
		// is empty.
		final int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; ++i)
		{
			builder.add(String.valueOf(i));
		}
		
		return builder.build();
	}
	
	private static int findCameraId(final PfCameraFactory.CameraFacing facing) {
		final Pair<Camera.CameraInfo, Integer> pair = findCameraInfo(facing);
		return (pair == null) ? 0 : pair.second;
	}
	
	private static Pair<Camera.CameraInfo, Integer> findCameraInfo(PfCameraFactory.CameraFacing facing) {
		Camera.CameraInfo    cameraInfo = new Camera.CameraInfo();

		final int numberOfCameras = Camera.getNumberOfCameras();
		// Throws when the device reports no cameras, so the 0 fallback in findCameraId applies
		// only when cameras exist but none has the requested facing.
		if (numberOfCameras == 0) {
        	throw new RuntimeException("No physical camera can be used.");
        }
		
		// Returns the first id whose facing matches; the same CameraInfo object is refilled on
		// each iteration and is the one returned.
		for (int i = 0; i < numberOfCameras; ++i)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if (FACING_BY_ID.get(cameraInfo.facing) == facing)
				return new Pair<Camera.CameraInfo, Integer>(cameraInfo, i);
		}
		
		return null;
	}
	
	

    public static CameraController.CameraInfo getCameraInfo(String s) {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		
		try {
			// s must be one of the strings from getCameraIds; a parse failure, a bad id or an
			// unsupported facing is rethrown through Exceptions.propagate.
			int id = Parsers.parseInt(s);
			Camera.getCameraInfo(id, cameraInfo);
			return new CameraController.CameraInfo(toCameraFacing(cameraInfo.facing), cameraInfo.orientation);
			
		} catch (Throwable throwable) {
			throw Exceptions.propagate(throwable);
		}
	}
	
	private static PfCameraFactory.CameraFacing toCameraFacing(int facing) {
		
		switch (facing) {
		case Camera.CameraInfo.CAMERA_FACING_BACK:
			return PfCameraFactory.CameraFacing.CAMERA_FACING_BACK;
		case Camera.CameraInfo.CAMERA_FACING_FRONT:
			return PfCameraFactory.CameraFacing.CAMERA_FACING_FRONT;
		// Only back and front are mapped; any other platform facing throws.
		default:
			throw new UnsupportedOperationException("We only support front, back camera!!");
		}
	}


	/**
	 * Holds one Camera.Parameters snapshot; its setters only edit that snapshot, and
	 * Camera1Controller.setParameters applies it to the camera.
	 */
	private final static class Camera1Parameters implements CameraParameters
	{
		private final Camera.Parameters parameters;
		
		private Camera1Parameters(final Camera.Parameters parameters) {
			this.parameters = Preconditions2.checkNotNull(parameters);
		}
		
		@Override
		public List<CameraSize> getSupportedPreviewSizes() {
			// Lists.transform returns a lazy view, so each element access builds a new CameraSize
			// from the platform list.
			return Lists.transform(parameters.getSupportedPreviewSizes(), new Function<Camera.Size, CameraSize>() {
				@Override
				public CameraSize apply(final Camera.Size input)
				{
					Preconditions2.checkNotNull(input);
					return new CameraSize(input.width, input.height);
				}
			});
		}

		@Override
		public List<CameraSize> getSupportedPictureSizes() {
			return Lists.transform(parameters.getSupportedPictureSizes(), new Function<Camera.Size, CameraSize>() {
				@Override
				public CameraSize apply(final Camera.Size input)
				{
					Preconditions2.checkNotNull(input);
					return new CameraSize(input.width, input.height);
				}
			});
		}

		@Override
		public CameraSize getPreviewSize() {	
			final Camera.Size originSize = parameters.getPreviewSize();
			return new CameraSize(originSize.width, originSize.height);
		}
		
		@Override	
		public void setPreviewSize(final int width, final int height) {
			parameters.setPreviewSize(width, height);
		}

		@Override
		public CameraSize getPictureSize() {	
			Camera.Size originSize = parameters.getPictureSize();
			return new CameraSize(originSize.width, originSize.height);
		}

		@Override
		public void setPictureSize(int width, int height) {
			parameters.setPictureSize(width, height);
		}

		@Override
		public List<String> getSupportedFlashModes() {
			final ImmutableList.Builder<String> builder = ImmutableList.builder();
			// A null platform list becomes an empty list, and platform modes missing from
			// FLASH_MODES are skipped.
			if (parameters.getSupportedFlashModes() == null) {
				return builder.build();
			}
			for (final String originalMode : parameters.getSupportedFlashModes()) {
				final String mode = FLASH_MODES.get(originalMode);
				if (!StringUtils2.isEmpty(mode)) {
					builder.add(mode);
				}
			}
			return builder.build();
		}

		@Override
		public String getFlashMode() {
			// Returns null when the current platform mode is not in FLASH_MODES.
			return FLASH_MODES.get(parameters.getFlashMode());
		}

		@Override
		public void setFlashMode(String value) {
			// Picks the platform constant whose exposed string equals value; an unknown value
			// leaves the flash mode unchanged.
			for (final Map.Entry<String, String> entry : FLASH_MODES.entrySet()) {
				if (TextUtils.equals(entry.getValue(), value)) {
					parameters.setFlashMode(entry.getKey());
				}
			}
		}
		
		@Override
		public List<String> getSupportedFocusModes() {
			final ImmutableList.Builder<String> builder = ImmutableList.builder();
			for (final String originalMode : parameters.getSupportedFocusModes()) {
				final String mode = FOCUS_MODES.get(originalMode);
				if (!StringUtils2.isEmpty(mode)) {
					builder.add(mode);
				}
			}
			return builder.build();
		}

		@Override
		public String getFocusMode() {
			// Returns the platform string as is, without passing it through FOCUS_MODES.
			return parameters.getFocusMode();
		}

		@Override
		public void setFocusMode(String value) {
			for (final Map.Entry<String, String> entry : FOCUS_MODES.entrySet()) {
				if (TextUtils.equals(entry.getValue(), value)) {
					parameters.setFocusMode(entry.getKey());
				}
			}
		}
		
		@Override
		public int getMaxNumFocusAreas()
		{
			return parameters.getMaxNumFocusAreas();
		}
		
		@Override
		public int getMaxNumMeteringAreas()
		{
			return parameters.getMaxNumMeteringAreas();
		}



		@Override
		public List<MeteringArea> getMeteringAreas() {
			List<Camera.Area> meteringAreaList = parameters.getMeteringAreas();
			// A null or empty platform list comes back as null, not an empty list.
			if(CollectionUtils.isEmpty(meteringAreaList)) {
				return null;
			}

			List<MeteringArea> meteringAreas = new ArrayList<>();
			for(Camera.Area area: meteringAreaList) {
				meteringAreas.add(new MeteringArea(area.rect, area.weight));
			}
			return meteringAreas;
		}

		@Override
		public void setMeteringAreas(List<MeteringArea> areas) {
			// Null or empty input clears the metering areas by passing null to the platform.
			if(CollectionUtils.isEmpty(areas)) {
				parameters.setMeteringAreas(null);
				return;
			}

			List<Camera.Area> meteringAreaList = new ArrayList<>();
			for(MeteringArea area: areas) {
				meteringAreaList.add(new Camera.Area(area.rect, area.weight));
			}
			parameters.setMeteringAreas(meteringAreaList);
		}
		
		public int getZoom()
		{
			return parameters.getZoom();
		}
		
		public void setZoom(int value)
		{
			parameters.setZoom(value);
		}
		
		public boolean isZoomSupported()
		{
			return parameters.isZoomSupported();
		}
		
		public int getMaxZoom()
		{
			return parameters.getMaxZoom();
		}
		
		public List<Integer> getZoomRatios()
		{
			return parameters.getZoomRatios();
		}

		@Override
		public int getExposureCompensation() {
			return parameters.getExposureCompensation();
		}

		@Override
		public void setExposureCompensation(int value) {
			parameters.setExposureCompensation(value);
		}

		@Override
		public int getMaxExposureCompensation()
		{
			return parameters.getMaxExposureCompensation();
		}

		@Override
		public int getMinExposureCompensation()
		{
			return parameters.getMinExposureCompensation();
		}
		
		@Override
		public float getExposureCompensationStep()
		{
			return parameters.getExposureCompensationStep();
		}
		
		public int getMaxNumDetectedFaces()
		{
			return parameters.getMaxNumDetectedFaces();
		}
		
		@Override
		public void setPreviewFormat(final int pixel_format)
		{
			// Only NV21 is accepted; any other format throws before the snapshot changes.
			if (pixel_format != ImageFormat.NV21) {
				throw new IllegalArgumentException("Only support ImageFormat.NV21");
			}
			parameters.setPreviewFormat(pixel_format);
		}

		@Override
		public List<int[]> getSupportedPreviewFpsRange() {
			return parameters.getSupportedPreviewFpsRange();
		}

		@Override
		public void setPreviewFpsRange(int min, int max) {
			parameters.setPreviewFpsRange(min, max);
		}
		
	}

	private static int clamp(int min, int max, int x) {
		// Example: clamp(-1000, 1000, -1100) returns -1000, and values already inside the range
		// pass through unchanged.
		return (x > max ? max : (x < min ? min : x));
	}

	public static String getCameraId(PfCameraFactory.CameraFacing cameraFacing) {
		// Returns the id create would open for this facing, as a string in the same form as
		// getCameraIds.
		return String.valueOf(findCameraId(cameraFacing));
	}

}
