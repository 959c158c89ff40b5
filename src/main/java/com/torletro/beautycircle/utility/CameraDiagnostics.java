/*
 * Builds a CRLF-separated text report of the device camera count and, for each camera, whether it
 * faces front or back.
 */
package com.torletro.beautycircle.utility;

import android.hardware.Camera;

public class CameraDiagnostics {

    public static String getCameraDebugInfo(){
        int NUM_CAMERA = Camera.getNumberOfCameras();
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n");
        sb.append("------Camera info------" + NUM_CAMERA);
        sb.append("CAMERA_NUM:"+ NUM_CAMERA);
        sb.append("\r\n");
        for (int i = 0; i < NUM_CAMERA; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                sb.append("CAMERA_FACING_FRONT: work");
                sb.append("\r\n");
            } else {
                sb.append("CAMERA_FACING_BACK: work");
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }
}
