// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the iris radius the engine measures, handed on as the colour setting of an eye effect.
package com.torletro.youcammakeup.jniproxy;

public class IrisRadius extends NativeColorParams {

    public IrisRadius() {
    }

    private float radius;

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
