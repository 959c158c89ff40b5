// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the mouth landmarks (the engine names this class JsonUtils).
package com.torletro.youcammakeup.jniproxy;

public class JsonUtils {

    private NativePoint leftCorner = new NativePoint();
    private NativePoint rightCorner = new NativePoint();
    private NativePoint topLip1 = new NativePoint();
    private NativePoint topLip2 = new NativePoint();
    private NativePoint bottomLip1 = new NativePoint();
    private NativePoint bottomLip2 = new NativePoint();
    private NativePoint interpTopLeft = new NativePoint();
    private NativePoint interpTopRight = new NativePoint();
    private NativePoint interpBottomLeft = new NativePoint();
    private NativePoint interpBottomRight = new NativePoint();
    private NativePoint interpInnerLeft = new NativePoint();
    private NativePoint interpInnerRight = new NativePoint();
    private NativePoint interpUpperLeft = new NativePoint();
    private NativePoint interpUpperRight = new NativePoint();
    private NativePoint interpLowerLeft = new NativePoint();
    private NativePoint interpLowerRight = new NativePoint();

    public JsonUtils() {
    }

    public JsonUtils(JsonUtils other) {
        leftCorner = other.leftCorner == null ? null : new NativePoint(other.leftCorner);
        rightCorner = other.rightCorner == null ? null : new NativePoint(other.rightCorner);
        topLip1 = other.topLip1 == null ? null : new NativePoint(other.topLip1);
        topLip2 = other.topLip2 == null ? null : new NativePoint(other.topLip2);
        bottomLip1 = other.bottomLip1 == null ? null : new NativePoint(other.bottomLip1);
        bottomLip2 = other.bottomLip2 == null ? null : new NativePoint(other.bottomLip2);
        interpTopLeft = other.interpTopLeft == null ? null : new NativePoint(other.interpTopLeft);
        interpTopRight = other.interpTopRight == null ? null : new NativePoint(other.interpTopRight);
        interpBottomLeft = other.interpBottomLeft == null ? null : new NativePoint(other.interpBottomLeft);
        interpBottomRight = other.interpBottomRight == null ? null : new NativePoint(other.interpBottomRight);
        interpInnerLeft = other.interpInnerLeft == null ? null : new NativePoint(other.interpInnerLeft);
        interpInnerRight = other.interpInnerRight == null ? null : new NativePoint(other.interpInnerRight);
        interpUpperLeft = other.interpUpperLeft == null ? null : new NativePoint(other.interpUpperLeft);
        interpUpperRight = other.interpUpperRight == null ? null : new NativePoint(other.interpUpperRight);
        interpLowerLeft = other.interpLowerLeft == null ? null : new NativePoint(other.interpLowerLeft);
        interpLowerRight = other.interpLowerRight == null ? null : new NativePoint(other.interpLowerRight);
    }

    public NativePoint getLeftCorner() {
        return leftCorner;
    }

    public void setLeftCorner(NativePoint value) {
        leftCorner = value;
    }

    public NativePoint getRightCorner() {
        return rightCorner;
    }

    public void setRightCorner(NativePoint value) {
        rightCorner = value;
    }

    public NativePoint getTopLip1() {
        return topLip1;
    }

    public void setTopLip1(NativePoint value) {
        topLip1 = value;
    }

    public NativePoint getTopLip2() {
        return topLip2;
    }

    public void setTopLip2(NativePoint value) {
        topLip2 = value;
    }

    public NativePoint getBottomLip1() {
        return bottomLip1;
    }

    public void setBottomLip1(NativePoint value) {
        bottomLip1 = value;
    }

    public NativePoint getBottomLip2() {
        return bottomLip2;
    }

    public void setBottomLip2(NativePoint value) {
        bottomLip2 = value;
    }

    public NativePoint getInterpTopLeft() {
        return interpTopLeft;
    }

    public void setInterpTopLeft(NativePoint value) {
        interpTopLeft = value;
    }

    public NativePoint getInterpTopRight() {
        return interpTopRight;
    }

    public void setInterpTopRight(NativePoint value) {
        interpTopRight = value;
    }

    public NativePoint getInterpBottomLeft() {
        return interpBottomLeft;
    }

    public void setInterpBottomLeft(NativePoint value) {
        interpBottomLeft = value;
    }

    public NativePoint getInterpBottomRight() {
        return interpBottomRight;
    }

    public void setInterpBottomRight(NativePoint value) {
        interpBottomRight = value;
    }

    public NativePoint getInterpInnerLeft() {
        return interpInnerLeft;
    }

    public void setInterpInnerLeft(NativePoint value) {
        interpInnerLeft = value;
    }

    public NativePoint getInterpInnerRight() {
        return interpInnerRight;
    }

    public void setInterpInnerRight(NativePoint value) {
        interpInnerRight = value;
    }

    public NativePoint getInterpUpperLeft() {
        return interpUpperLeft;
    }

    public void setInterpUpperLeft(NativePoint value) {
        interpUpperLeft = value;
    }

    public NativePoint getInterpUpperRight() {
        return interpUpperRight;
    }

    public void setInterpUpperRight(NativePoint value) {
        interpUpperRight = value;
    }

    public NativePoint getInterpLowerLeft() {
        return interpLowerLeft;
    }

    public void setInterpLowerLeft(NativePoint value) {
        interpLowerLeft = value;
    }

    public NativePoint getInterpLowerRight() {
        return interpLowerRight;
    }

    public void setInterpLowerRight(NativePoint value) {
        interpLowerRight = value;
    }
}
