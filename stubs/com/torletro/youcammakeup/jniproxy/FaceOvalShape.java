// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the points of the face oval.
package com.torletro.youcammakeup.jniproxy;

public class FaceOvalShape {

    private FacePoint top = new FacePoint();
    private FacePoint bottom = new FacePoint();
    private FacePoint left = new FacePoint();
    private FacePoint right = new FacePoint();
    private FacePoint leftCheek = new FacePoint();
    private FacePoint rightCheek = new FacePoint();
    private FacePoint leftChin = new FacePoint();
    private FacePoint rightChin = new FacePoint();
    private FacePoint leftEar = new FacePoint();
    private FacePoint rightEar = new FacePoint();
    private FacePoint leftForehead = new FacePoint();
    private FacePoint rightForehead = new FacePoint();
    private FacePoint leftJaw = new FacePoint();
    private FacePoint rightJaw = new FacePoint();
    private FacePoint leftTemple = new FacePoint();
    private FacePoint rightTemple = new FacePoint();

    public FaceOvalShape() {
    }

    public FaceOvalShape(FaceOvalShape other) {
        top = other.top == null ? null : new FacePoint(other.top);
        bottom = other.bottom == null ? null : new FacePoint(other.bottom);
        left = other.left == null ? null : new FacePoint(other.left);
        right = other.right == null ? null : new FacePoint(other.right);
        leftCheek = other.leftCheek == null ? null : new FacePoint(other.leftCheek);
        rightCheek = other.rightCheek == null ? null : new FacePoint(other.rightCheek);
        leftChin = other.leftChin == null ? null : new FacePoint(other.leftChin);
        rightChin = other.rightChin == null ? null : new FacePoint(other.rightChin);
        leftEar = other.leftEar == null ? null : new FacePoint(other.leftEar);
        rightEar = other.rightEar == null ? null : new FacePoint(other.rightEar);
        leftForehead = other.leftForehead == null ? null : new FacePoint(other.leftForehead);
        rightForehead = other.rightForehead == null ? null : new FacePoint(other.rightForehead);
        leftJaw = other.leftJaw == null ? null : new FacePoint(other.leftJaw);
        rightJaw = other.rightJaw == null ? null : new FacePoint(other.rightJaw);
        leftTemple = other.leftTemple == null ? null : new FacePoint(other.leftTemple);
        rightTemple = other.rightTemple == null ? null : new FacePoint(other.rightTemple);
    }

    public FacePoint getTop() {
        return top;
    }

    public void setTop(FacePoint value) {
        top = value;
    }

    public FacePoint getBottom() {
        return bottom;
    }

    public void setBottom(FacePoint value) {
        bottom = value;
    }

    public FacePoint getLeft() {
        return left;
    }

    public void setLeft(FacePoint value) {
        left = value;
    }

    public FacePoint getRight() {
        return right;
    }

    public void setRight(FacePoint value) {
        right = value;
    }

    public FacePoint getLeftCheek() {
        return leftCheek;
    }

    public void setLeftCheek(FacePoint value) {
        leftCheek = value;
    }

    public FacePoint getRightCheek() {
        return rightCheek;
    }

    public void setRightCheek(FacePoint value) {
        rightCheek = value;
    }

    public FacePoint getLeftChin() {
        return leftChin;
    }

    public void setLeftChin(FacePoint value) {
        leftChin = value;
    }

    public FacePoint getRightChin() {
        return rightChin;
    }

    public void setRightChin(FacePoint value) {
        rightChin = value;
    }

    public FacePoint getLeftEar() {
        return leftEar;
    }

    public void setLeftEar(FacePoint value) {
        leftEar = value;
    }

    public FacePoint getRightEar() {
        return rightEar;
    }

    public void setRightEar(FacePoint value) {
        rightEar = value;
    }

    public FacePoint getLeftForehead() {
        return leftForehead;
    }

    public void setLeftForehead(FacePoint value) {
        leftForehead = value;
    }

    public FacePoint getRightForehead() {
        return rightForehead;
    }

    public void setRightForehead(FacePoint value) {
        rightForehead = value;
    }

    public FacePoint getLeftJaw() {
        return leftJaw;
    }

    public void setLeftJaw(FacePoint value) {
        leftJaw = value;
    }

    public FacePoint getRightJaw() {
        return rightJaw;
    }

    public void setRightJaw(FacePoint value) {
        rightJaw = value;
    }

    public FacePoint getLeftTemple() {
        return leftTemple;
    }

    public void setLeftTemple(FacePoint value) {
        leftTemple = value;
    }

    public FacePoint getRightTemple() {
        return rightTemple;
    }

    public void setRightTemple(FacePoint value) {
        rightTemple = value;
    }
}
