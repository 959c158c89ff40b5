/*
 * Opens the camera facing the requested way through the implementation chosen by library; any
 * library value without a case raises IllegalArgumentException.
 */
package com.pf.pfcamera;

import com.pf.pfcamera.camera1.Camera1Controller;
import com.pf.pfcamera.camera2.Camera2Controller;

public final class PfCameraFactory {
	public enum CameraLibrary {
		CAMERA_1,
		CAMERA_2
	}

	public enum CameraFacing {
		CAMERA_FACING_BACK,
		CAMERA_FACING_FRONT
	}

	public static CameraController create(CameraFacing cameraFacing, CameraLibrary library) {
		
		switch (library) {
			case CAMERA_1:
				return Camera1Controller.create(cameraFacing);
				
			case CAMERA_2:
				return Camera2Controller.create(cameraFacing);


			default:
				throw new IllegalArgumentException("Library " + library + " is not supported!");
		}
	}
	
	
}
