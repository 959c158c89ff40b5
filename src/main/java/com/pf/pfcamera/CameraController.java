/*
 * Declares the camera abstraction the rest of the program uses in place of a platform camera API.
 * It covers a controller contract with lifecycle, preview, capture, focus and face-detection
 * calls, and the callback interfaces it reports through. It also has a CameraParameters view of
 * settings and small value types for sizes, camera info and metering areas. Settings are read with
 * getParameters, changed on the returned object and applied by passing it back to setParameters.
 */
package com.pf.pfcamera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.util.List;

public interface CameraController {
	void release();
	
	/**
	 * Receives still-capture results: in Camera1Controller, onShutter comes from the raw-image
	 * stage and onPictureTaken from the JPEG stage of the capture.
	 */
	interface PreviewCallback {
		void onPictureTaken(byte[] image, CameraController camera);
		void onShutter();
	}
	
	/**
	 * Receives each preview frame; Camera1Controller's setPictureCallback registers it, and
	 * passing null stops delivery.
	 */
	interface PictureCallback {
		void onPreviewFrame(byte[] frame, CameraController camera);
	}
	
	interface FocusCallback {
		void onAutoFocusResult(boolean succeeded, CameraController cameraController);
	}
	
	interface AutoFocusMovingCallback {
		void onAutoFocusMoving(boolean focused, CameraController controller);
	}

	interface PreviewTexture {
		SurfaceTexture getSurfaceTexture();
	}
	
	/**
	 * In Camera1Controller this starts a still capture immediately, reporting through cb.
	 */
	void setPreviewCallback(PreviewCallback cb);
	void setPictureCallback(PictureCallback cb);
	
	void setPreviewTexture(PreviewTexture texture);
	void startPreview();
	void close();
	
	void setParameters(CameraParameters cameraParameters) ;
	
	/**
	 * afPoint is measured in the dimensions of previewSize; Camera1Controller uses width as the
	 * weight of the resulting area and reports through cb, except when the area would be clipped
	 * at an edge.
	 */
	void triggerFocusAndMetering(boolean focusOnly, Rect previewSize, Point afPoint, int width, final FocusCallback cb);
	void setDisplayOrientation(final int displayOrientation);
	void setAutoFocusMovingCallback(final AutoFocusMovingCallback callback);
	
	void startFaceDetection();
	void stopFaceDetection();

	CameraParameters getParameters();

	final class CameraSize {
		public int width;
		public int height;

		public CameraSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}


		public void setWidth(int width) {
			this.width = width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		// Compares against another CameraSize with the same dimensions.
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CameraSize)) {
				return false;
			}
			CameraSize rhs = (CameraSize) o;
			return width == rhs.width && height == rhs.height;
		}

		@Override
		public int hashCode() {
			// Example: 640x480 gives 640*32713+480 = 20936800; since width and height have
			// setters, an instance must not be changed while it is a key in a hash-based
			// collection.
			return width * 32713 + height;
		}
	}

	final class CameraInfo {
		PfCameraFactory.CameraFacing facing;
		int orientation;
		/**
		 * Leaves facing null and orientation 0.
		 */
		public CameraInfo() {}
		public CameraInfo(PfCameraFactory.CameraFacing facing, int orientation) {
			this.facing = facing;
			this.orientation = orientation;
		}

		public PfCameraFactory.CameraFacing getFacing() {
			return facing;
		}

		public int getOrientation() {
			return orientation;
		}
	}

	class MeteringArea {
		public Rect rect;
		public int weight;
		public MeteringArea(Rect rect, int weight) {
			this.rect = rect;
			this.weight = weight;
		}
		@Override
		public boolean equals(final Object obj)
		{
			if (!(obj instanceof MeteringArea))
			{
				return false;
			}
			final MeteringArea other = (MeteringArea) obj;
			if (this.rect == null)
			{
				if (other.rect != null)
				{
					return false;
				}
			}
			else if (!this.rect.equals(other.rect))
			{
				return false;
			}
			return this.weight == other.weight;
		}
		@Override
		public int hashCode()
		{
			// A null rect contributes 0, matching equals, which treats two null rects as equal.
			return (this.rect == null ? 0 : this.rect.hashCode()) * 31 + this.weight;
		}
	}

	interface CameraParameters {
		List<CameraSize> getSupportedPreviewSizes();
		void setPreviewSize(int width, int height);
		void setPreviewFormat(int pixel_format);
		void setPreviewFpsRange(int min, int max);
		List<int[]> getSupportedPreviewFpsRange();
		
		

		List<CameraSize> getSupportedPictureSizes();
		CameraSize getPreviewSize();
		CameraSize getPictureSize();
		void setPictureSize(int width, int height);
		
		List<String> getSupportedFlashModes();
		String getFlashMode();
		void setFlashMode(String value);
	
		
		List<String> getSupportedFocusModes();
		String getFocusMode();
		void setFocusMode(String value);
		int getMaxNumFocusAreas();
		
		int getMaxNumMeteringAreas();
		List<MeteringArea> getMeteringAreas();
		void setMeteringAreas(List<MeteringArea> areas);
		
		int getZoom() ;
		void setZoom(int value);
		boolean isZoomSupported();
		int getMaxZoom() ;
	 	List<Integer> getZoomRatios() ;
		
		int getExposureCompensation();
		void setExposureCompensation(int value);
		int getMaxExposureCompensation();
		int getMinExposureCompensation();
		float getExposureCompensationStep();
		
		int getMaxNumDetectedFaces();
	}

}
