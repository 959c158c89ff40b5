// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a point the engine reports, in image pixels.
package com.torletro.youcammakeup.jniproxy;

public class VenusPoint {

    private float x;
    private float y;

    public VenusPoint() {
    }

    public VenusPoint(VenusPoint other) {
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
