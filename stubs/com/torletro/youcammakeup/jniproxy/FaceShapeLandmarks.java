// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// two points of a face contour.
package com.torletro.youcammakeup.jniproxy;

public class FaceShapeLandmarks {

    private NativePoint shape1 = new NativePoint();
    private NativePoint shape2 = new NativePoint();

    public FaceShapeLandmarks() {
    }

    public FaceShapeLandmarks(FaceShapeLandmarks other) {
        shape1 = other.shape1 == null ? null : new NativePoint(other.shape1);
        shape2 = other.shape2 == null ? null : new NativePoint(other.shape2);
    }

    public NativePoint getShape1() {
        return shape1;
    }

    public void setShape1(NativePoint value) {
        shape1 = value;
    }

    public NativePoint getShape2() {
        return shape2;
    }

    public void setShape2(NativePoint value) {
        shape2 = value;
    }
}
