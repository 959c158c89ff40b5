/*
 * Holds a camera's id string and whether it faces front. Both are set in the constructor, and no
 * setters exist to change them.
 */
package com.pf.cameraview.utils;

/**
 * A light weight description for describe a camera.
 */
public class CameraDescriptor {

    public CameraDescriptor(String id, boolean isFrontFacing) {
        cameraId = id;
        frontFacing = isFrontFacing;
    }

    public String getCameraId() {
        return cameraId;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    private String cameraId;
    private boolean frontFacing;
}
