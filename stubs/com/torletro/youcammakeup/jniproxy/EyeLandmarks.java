// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the corners, lids and centre of an eye.
package com.torletro.youcammakeup.jniproxy;

public class EyeLandmarks {

    private NativePoint left = new NativePoint();
    private NativePoint top = new NativePoint();
    private NativePoint right = new NativePoint();
    private NativePoint bottom = new NativePoint();
    private NativePoint center = new NativePoint();

    public EyeLandmarks() {
    }

    public EyeLandmarks(EyeLandmarks other) {
        left = other.left == null ? null : new NativePoint(other.left);
        top = other.top == null ? null : new NativePoint(other.top);
        right = other.right == null ? null : new NativePoint(other.right);
        bottom = other.bottom == null ? null : new NativePoint(other.bottom);
        center = other.center == null ? null : new NativePoint(other.center);
    }

    public NativePoint getLeft() {
        return left;
    }

    public void setLeft(NativePoint value) {
        left = value;
    }

    public NativePoint getTop() {
        return top;
    }

    public void setTop(NativePoint value) {
        top = value;
    }

    public NativePoint getRight() {
        return right;
    }

    public void setRight(NativePoint value) {
        right = value;
    }

    public NativePoint getBottom() {
        return bottom;
    }

    public void setBottom(NativePoint value) {
        bottom = value;
    }

    public NativePoint getCenter() {
        return center;
    }

    public void setCenter(NativePoint value) {
        center = value;
    }
}
