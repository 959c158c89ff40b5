// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the points of the nose.
package com.torletro.youcammakeup.jniproxy;

public class NoseShape {

    private FacePoint left = new FacePoint();
    private FacePoint tip = new FacePoint();
    private FacePoint right = new FacePoint();

    public NoseShape() {
    }

    public NoseShape(NoseShape other) {
        left = other.left == null ? null : new FacePoint(other.left);
        tip = other.tip == null ? null : new FacePoint(other.tip);
        right = other.right == null ? null : new FacePoint(other.right);
    }

    public FacePoint getLeft() {
        return left;
    }

    public void setLeft(FacePoint value) {
        left = value;
    }

    public FacePoint getTip() {
        return tip;
    }

    public void setTip(FacePoint value) {
        tip = value;
    }

    public FacePoint getRight() {
        return right;
    }

    public void setRight(FacePoint value) {
        right = value;
    }
}
