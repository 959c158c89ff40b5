// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the outline points of a lip region.
package com.torletro.youcammakeup.jniproxy;

public class LipOutline {

    private FacePoint leftCorner = new FacePoint();
    private FacePoint topLeft = new FacePoint();
    private FacePoint topRight = new FacePoint();
    private FacePoint rightCorner = new FacePoint();
    private FacePoint bottomRight = new FacePoint();
    private FacePoint bottomLeft = new FacePoint();

    public LipOutline() {
    }

    public LipOutline(LipOutline other) {
        leftCorner = other.leftCorner == null ? null : new FacePoint(other.leftCorner);
        topLeft = other.topLeft == null ? null : new FacePoint(other.topLeft);
        topRight = other.topRight == null ? null : new FacePoint(other.topRight);
        rightCorner = other.rightCorner == null ? null : new FacePoint(other.rightCorner);
        bottomRight = other.bottomRight == null ? null : new FacePoint(other.bottomRight);
        bottomLeft = other.bottomLeft == null ? null : new FacePoint(other.bottomLeft);
    }

    public FacePoint getLeftCorner() {
        return leftCorner;
    }

    public void setLeftCorner(FacePoint value) {
        leftCorner = value;
    }

    public FacePoint getTopLeft() {
        return topLeft;
    }

    public void setTopLeft(FacePoint value) {
        topLeft = value;
    }

    public FacePoint getTopRight() {
        return topRight;
    }

    public void setTopRight(FacePoint value) {
        topRight = value;
    }

    public FacePoint getRightCorner() {
        return rightCorner;
    }

    public void setRightCorner(FacePoint value) {
        rightCorner = value;
    }

    public FacePoint getBottomRight() {
        return bottomRight;
    }

    public void setBottomRight(FacePoint value) {
        bottomRight = value;
    }

    public FacePoint getBottomLeft() {
        return bottomLeft;
    }

    public void setBottomLeft(FacePoint value) {
        bottomLeft = value;
    }
}
