// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the points of an eye socket.
package com.torletro.youcammakeup.jniproxy;

public class EyeSocketShape {

    private FacePoint left = new FacePoint();
    private FacePoint top = new FacePoint();
    private FacePoint right = new FacePoint();
    private FacePoint bottom = new FacePoint();
    private FacePoint center = new FacePoint();

    public EyeSocketShape() {
    }

    public EyeSocketShape(EyeSocketShape other) {
        left = other.left == null ? null : new FacePoint(other.left);
        top = other.top == null ? null : new FacePoint(other.top);
        right = other.right == null ? null : new FacePoint(other.right);
        bottom = other.bottom == null ? null : new FacePoint(other.bottom);
        center = other.center == null ? null : new FacePoint(other.center);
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

    public FacePoint getCenter() {
        return center;
    }

    public void setCenter(FacePoint value) {
        center = value;
    }
}
