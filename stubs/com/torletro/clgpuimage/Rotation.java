// Stand-in for the GPU filter library's frame rotation (the renderer is not rebuilt).
package com.torletro.clgpuimage;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public int asInt() {
        return ordinal() * 90;
    }

    public static Rotation fromInt(int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            case 0:
                return NORMAL;
            default:
                throw new IllegalStateException(degrees + " is an unknown rotation");
        }
    }
}
