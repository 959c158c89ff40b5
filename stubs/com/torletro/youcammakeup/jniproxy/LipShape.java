// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the points of one lip.
package com.torletro.youcammakeup.jniproxy;

public class LipShape {

    private FacePoint leftCorner = new FacePoint();
    private FacePoint leftPeak = new FacePoint();
    private FacePoint center = new FacePoint();
    private FacePoint rightPeak = new FacePoint();
    private FacePoint rightCorner = new FacePoint();

    public LipShape() {
    }

    public LipShape(LipShape other) {
        leftCorner = other.leftCorner == null ? null : new FacePoint(other.leftCorner);
        leftPeak = other.leftPeak == null ? null : new FacePoint(other.leftPeak);
        center = other.center == null ? null : new FacePoint(other.center);
        rightPeak = other.rightPeak == null ? null : new FacePoint(other.rightPeak);
        rightCorner = other.rightCorner == null ? null : new FacePoint(other.rightCorner);
    }

    public FacePoint getLeftCorner() {
        return leftCorner;
    }

    public void setLeftCorner(FacePoint value) {
        leftCorner = value;
    }

    public FacePoint getLeftPeak() {
        return leftPeak;
    }

    public void setLeftPeak(FacePoint value) {
        leftPeak = value;
    }

    public FacePoint getCenter() {
        return center;
    }

    public void setCenter(FacePoint value) {
        center = value;
    }

    public FacePoint getRightPeak() {
        return rightPeak;
    }

    public void setRightPeak(FacePoint value) {
        rightPeak = value;
    }

    public FacePoint getRightCorner() {
        return rightCorner;
    }

    public void setRightCorner(FacePoint value) {
        rightCorner = value;
    }
}
