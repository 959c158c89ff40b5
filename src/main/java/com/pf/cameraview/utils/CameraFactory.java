package com.pf.cameraview.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.pf.cameraview.controller.Camera2Device;
import com.pf.cameraview.controller.CameraController;
import com.pf.cameraview.controller.TextureViewCameraController;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A factory to create and open camera.
 */
public class CameraFactory {

    /**
     * List all cameras, return a descriptor which we can use to open camera later.
     * @param appContext An application context.
     * @return List of descriptor of all cameras.
     */
    public static Collection<CameraDescriptor> listCameras(Context appContext) {
        // Camera2 listing is used only on API 21 and up. Older devices get legacy index ids, so
        // the form of the id depends on the API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return listCamera2Descriptors(appContext);
        } else {
            return listLegacyCameras();
        }
    }

    /**
     * Find the descriptor of front camera.
     * @param appContext An application context.
     * @return Descriptor of front camera if found, or null if not found.
     */
    public static CameraDescriptor findFrontCamera(Context appContext) {
        // Queries the system again on every call. The first front camera in listing order wins,
        // and an empty list gives null.
        Collection<CameraDescriptor> descriptors = listCameras(appContext);
        for (CameraDescriptor descriptor : descriptors) {
            if (descriptor.isFrontFacing()) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Find the descriptor of back camera.
     * @param appContext An application context.
     * @return Descriptor of back camera if found, or null if not found.
     */
    public static CameraDescriptor findBackCamera(Context appContext) {
        Collection<CameraDescriptor> descriptors = listCameras(appContext);
        for (CameraDescriptor descriptor : descriptors) {
            // Any camera that is not front-facing counts, including Camera2 lenses reported as
            // external.
            if (!descriptor.isFrontFacing()) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Create a controller for the camera with given camera descriptor.
     * @param descriptor Descriptor of camera.
     * @param forceCamera2API True if want to force using CameraDevice API.
     * @param callback Callback receiving the camera state.
     * @return An object to control the camera.
     */
    public static CameraController openCamera(CameraDescriptor descriptor, boolean forceCamera2API,
            CameraCallback callback) {
        // The controller choice ignores how the descriptor was listed. Its id form still depends
        // on the API level that listCameras used.
        return forceCamera2API ? createCamera2(descriptor, callback) : createLegacyCamera(descriptor, callback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static private Collection<CameraDescriptor> listCamera2Descriptors(Context appContext) {
        List<CameraDescriptor> descriptors = new ArrayList<>();
        CameraManager manager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Cameras that report no LENS_FACING are skipped.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer direction = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (direction != null) {
                    descriptors.add(new CameraDescriptor(id,
                            direction == CameraCharacteristics.LENS_FACING_FRONT));
                }
            }
        } catch (CameraAccessException e) {
            // An access failure stops the listing. The cameras found so far are returned, possibly
            // an empty list but never null.
            Log.e("CameraManager", "", e);
        }
        return descriptors;
    }

    static private Collection<CameraDescriptor> listLegacyCameras() {
        List<CameraDescriptor> descriptors = new ArrayList<>();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            // The legacy id is the index as a string, e.g. "0" or "1".
            descriptors.add(new CameraDescriptor("" + i,
                    cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT));
        }
        return descriptors;
    }

    static private CameraController createCamera2(CameraDescriptor descriptor, CameraCallback callback) {
        return new Camera2Device(descriptor, callback);
    }

    static private CameraController createLegacyCamera(CameraDescriptor descriptor, CameraCallback callback) {
        return new TextureViewCameraController(descriptor, callback);
    }
}
