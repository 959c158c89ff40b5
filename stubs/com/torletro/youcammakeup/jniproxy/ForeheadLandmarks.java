// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// three points of the forehead.
package com.torletro.youcammakeup.jniproxy;

public class ForeheadLandmarks {

    private NativePoint left = new NativePoint();
    private NativePoint middle = new NativePoint();
    private NativePoint right = new NativePoint();

    public ForeheadLandmarks() {
    }

    public ForeheadLandmarks(ForeheadLandmarks other) {
        left = other.left == null ? null : new NativePoint(other.left);
        middle = other.middle == null ? null : new NativePoint(other.middle);
        right = other.right == null ? null : new NativePoint(other.right);
    }

    public NativePoint getLeft() {
        return left;
    }

    public void setLeft(NativePoint value) {
        left = value;
    }

    public NativePoint getMiddle() {
        return middle;
    }

    public void setMiddle(NativePoint value) {
        middle = value;
    }

    public NativePoint getRight() {
        return right;
    }

    public void setRight(NativePoint value) {
        right = value;
    }
}
