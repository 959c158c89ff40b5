// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// five points of the nose.
package com.torletro.youcammakeup.jniproxy;

public class NoseLandmarks {

    private NativePoint left = new NativePoint();
    private NativePoint top = new NativePoint();
    private NativePoint right = new NativePoint();
    private NativePoint bottom = new NativePoint();
    private NativePoint bridgeTop = new NativePoint();

    public NoseLandmarks() {
    }

    public NoseLandmarks(NoseLandmarks other) {
        left = other.left == null ? null : new NativePoint(other.left);
        top = other.top == null ? null : new NativePoint(other.top);
        right = other.right == null ? null : new NativePoint(other.right);
        bottom = other.bottom == null ? null : new NativePoint(other.bottom);
        bridgeTop = other.bridgeTop == null ? null : new NativePoint(other.bridgeTop);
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

    public NativePoint getBridgeTop() {
        return bridgeTop;
    }

    public void setBridgeTop(NativePoint value) {
        bridgeTop = value;
    }
}
