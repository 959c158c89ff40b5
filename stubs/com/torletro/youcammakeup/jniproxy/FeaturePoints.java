// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the main feature points of a face.
package com.torletro.youcammakeup.jniproxy;

public class FeaturePoints {

    private FacePoint leftEye = new FacePoint();
    private FacePoint rightEye = new FacePoint();
    private FacePoint nose = new FacePoint();
    private FacePoint mouth = new FacePoint();
    private FacePoint chin = new FacePoint();

    public FeaturePoints() {
    }

    public FeaturePoints(FeaturePoints other) {
        leftEye = other.leftEye == null ? null : new FacePoint(other.leftEye);
        rightEye = other.rightEye == null ? null : new FacePoint(other.rightEye);
        nose = other.nose == null ? null : new FacePoint(other.nose);
        mouth = other.mouth == null ? null : new FacePoint(other.mouth);
        chin = other.chin == null ? null : new FacePoint(other.chin);
    }

    public FacePoint getLeftEye() {
        return leftEye;
    }

    public void setLeftEye(FacePoint value) {
        leftEye = value;
    }

    public FacePoint getRightEye() {
        return rightEye;
    }

    public void setRightEye(FacePoint value) {
        rightEye = value;
    }

    public FacePoint getNose() {
        return nose;
    }

    public void setNose(FacePoint value) {
        nose = value;
    }

    public FacePoint getMouth() {
        return mouth;
    }

    public void setMouth(FacePoint value) {
        mouth = value;
    }

    public FacePoint getChin() {
        return chin;
    }

    public void setChin(FacePoint value) {
        chin = value;
    }
}
