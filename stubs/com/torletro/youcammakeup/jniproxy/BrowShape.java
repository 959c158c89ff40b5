// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the outline points of an eyebrow.
package com.torletro.youcammakeup.jniproxy;

public class BrowShape {

    private FacePoint left = new FacePoint();
    private FacePoint top = new FacePoint();
    private FacePoint right = new FacePoint();
    private FacePoint bottom = new FacePoint();

    public BrowShape() {
    }

    public BrowShape(BrowShape other) {
        left = other.left == null ? null : new FacePoint(other.left);
        top = other.top == null ? null : new FacePoint(other.top);
        right = other.right == null ? null : new FacePoint(other.right);
        bottom = other.bottom == null ? null : new FacePoint(other.bottom);
    }

    public FacePoint getLeft() {
        return left;
    }

    public void setLeft(FacePoint value) {
        left = value;
    }

    public FacePoint getTop() {
        return top;
    }

    public void setTop(FacePoint value) {
        top = value;
    }

    public FacePoint getRight() {
        return right;
    }

    public void setRight(FacePoint value) {
        right = value;
    }

    public FacePoint getBottom() {
        return bottom;
    }

    public void setBottom(FacePoint value) {
        bottom = value;
    }
}
