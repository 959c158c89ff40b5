// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a point of a face, in image pixels.
package com.torletro.youcammakeup.jniproxy;

public class FacePoint {

    private float x;
    private float y;

    public FacePoint() {
    }

    public FacePoint(FacePoint other) {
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
