/*
 * A width and height pair compared by value, so equal sizes match in lists and sets and print as
 * "WxH".
 */
package com.pf.pfcamera;

/**
 * A camera preview or picture size in pixels.
 */
public final class CameraSize {
    public int width;
    public int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CameraSize && ((CameraSize) o).width == width && ((CameraSize) o).height == height;
    }

    @Override
    public int hashCode() {
        // Equal sizes always hash alike, as equals requires; for example, 1280x720 gives
        // 1280*31+720 = 40400.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
