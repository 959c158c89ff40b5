package com.pf.cameraview.utils;

/**
 * How the preview stands on the screen: the camera's display orientation and the screen's
 * rotation, both in degrees.
 */
public final class ImageParameters {
    public int displayOrientation;
    public int screenRotation;
}
