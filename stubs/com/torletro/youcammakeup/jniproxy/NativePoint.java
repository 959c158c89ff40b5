// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a point of the face alignment, in image pixels.
package com.torletro.youcammakeup.jniproxy;

public class NativePoint {

    private float x;
    private float y;

    public NativePoint() {
    }

    public NativePoint(NativePoint other) {
        x = other.x;
        y = other.y;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }
}
