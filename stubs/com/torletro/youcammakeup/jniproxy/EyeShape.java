// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the outline points of an eye.
package com.torletro.youcammakeup.jniproxy;

public class EyeShape {

    private FacePoint leftCorner = new FacePoint();
    private FacePoint top = new FacePoint();
    private FacePoint rightCorner = new FacePoint();
    private FacePoint bottom = new FacePoint();

    public EyeShape() {
    }

    public EyeShape(EyeShape other) {
        leftCorner = other.leftCorner == null ? null : new FacePoint(other.leftCorner);
        top = other.top == null ? null : new FacePoint(other.top);
        rightCorner = other.rightCorner == null ? null : new FacePoint(other.rightCorner);
        bottom = other.bottom == null ? null : new FacePoint(other.bottom);
    }

    public FacePoint getLeftCorner() {
        return leftCorner;
    }

    public void setLeftCorner(FacePoint value) {
        leftCorner = value;
    }

    public FacePoint getTop() {
        return top;
    }

    public void setTop(FacePoint value) {
        top = value;
    }

    public FacePoint getRightCorner() {
        return rightCorner;
    }

    public void setRightCorner(FacePoint value) {
        rightCorner = value;
    }

    public FacePoint getBottom() {
        return bottom;
    }

    public void setBottom(FacePoint value) {
        bottom = value;
    }
}
