// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the landmarks the engine finds on one face.
package com.torletro.youcammakeup.jniproxy;

public class NativeFaceResult {

    private NativeFaceRect face = new NativeFaceRect();
    private NoseLandmarks nose = new NoseLandmarks();
    private JsonUtils mouth = new JsonUtils();
    private EyeLandmarks leftEye = new EyeLandmarks();
    private EyeLandmarks rightEye = new EyeLandmarks();
    private BrowLandmarks leftEyebrow = new BrowLandmarks();
    private BrowLandmarks rightEyebrow = new BrowLandmarks();
    private EarLandmarks leftEar = new EarLandmarks();
    private EarLandmarks rightEar = new EarLandmarks();
    private NativePoint leftCheek = new NativePoint();
    private NativePoint rightCheek = new NativePoint();
    private ChinLandmarks chin = new ChinLandmarks();
    private FaceShapeLandmarks leftFaceShape = new FaceShapeLandmarks();
    private FaceShapeLandmarks rightFaceShape = new FaceShapeLandmarks();
    private ForeheadLandmarks forehead = new ForeheadLandmarks();

    public NativeFaceResult() {
    }

    public NativeFaceResult(NativeFaceResult other) {
        face = other.face == null ? null : new NativeFaceRect(other.face);
        nose = other.nose == null ? null : new NoseLandmarks(other.nose);
        mouth = other.mouth == null ? null : new JsonUtils(other.mouth);
        leftEye = other.leftEye == null ? null : new EyeLandmarks(other.leftEye);
        rightEye = other.rightEye == null ? null : new EyeLandmarks(other.rightEye);
        leftEyebrow = other.leftEyebrow == null ? null : new BrowLandmarks(other.leftEyebrow);
        rightEyebrow = other.rightEyebrow == null ? null : new BrowLandmarks(other.rightEyebrow);
        leftEar = other.leftEar == null ? null : new EarLandmarks(other.leftEar);
        rightEar = other.rightEar == null ? null : new EarLandmarks(other.rightEar);
        leftCheek = other.leftCheek == null ? null : new NativePoint(other.leftCheek);
        rightCheek = other.rightCheek == null ? null : new NativePoint(other.rightCheek);
        chin = other.chin == null ? null : new ChinLandmarks(other.chin);
        leftFaceShape = other.leftFaceShape == null ? null : new FaceShapeLandmarks(other.leftFaceShape);
        rightFaceShape = other.rightFaceShape == null ? null : new FaceShapeLandmarks(other.rightFaceShape);
        forehead = other.forehead == null ? null : new ForeheadLandmarks(other.forehead);
    }

    public NativeFaceRect getFace() {
        return face;
    }

    public void setFace(NativeFaceRect value) {
        face = value;
    }

    public NoseLandmarks getNose() {
        return nose;
    }

    public void setNose(NoseLandmarks value) {
        nose = value;
    }

    public JsonUtils getMouth() {
        return mouth;
    }

    public void setMouth(JsonUtils value) {
        mouth = value;
    }

    public EyeLandmarks getLeftEye() {
        return leftEye;
    }

    public void setLeftEye(EyeLandmarks value) {
        leftEye = value;
    }

    public EyeLandmarks getRightEye() {
        return rightEye;
    }

    public void setRightEye(EyeLandmarks value) {
        rightEye = value;
    }

    public BrowLandmarks getLeftEyebrow() {
        return leftEyebrow;
    }

    public void setLeftEyebrow(BrowLandmarks value) {
        leftEyebrow = value;
    }

    public BrowLandmarks getRightEyebrow() {
        return rightEyebrow;
    }

    public void setRightEyebrow(BrowLandmarks value) {
        rightEyebrow = value;
    }

    public EarLandmarks getLeftEar() {
        return leftEar;
    }

    public void setLeftEar(EarLandmarks value) {
        leftEar = value;
    }

    public EarLandmarks getRightEar() {
        return rightEar;
    }

    public void setRightEar(EarLandmarks value) {
        rightEar = value;
    }

    public NativePoint getLeftCheek() {
        return leftCheek;
    }

    public void setLeftCheek(NativePoint value) {
        leftCheek = value;
    }

    public NativePoint getRightCheek() {
        return rightCheek;
    }

    public void setRightCheek(NativePoint value) {
        rightCheek = value;
    }

    public ChinLandmarks getChin() {
        return chin;
    }

    public void setChin(ChinLandmarks value) {
        chin = value;
    }

    public FaceShapeLandmarks getLeftFaceShape() {
        return leftFaceShape;
    }

    public void setLeftFaceShape(FaceShapeLandmarks value) {
        leftFaceShape = value;
    }

    public FaceShapeLandmarks getRightFaceShape() {
        return rightFaceShape;
    }

    public void setRightFaceShape(FaceShapeLandmarks value) {
        rightFaceShape = value;
    }

    public ForeheadLandmarks getForehead() {
        return forehead;
    }

    public void setForehead(ForeheadLandmarks value) {
        forehead = value;
    }

    public void setLeftBrow(BrowLandmarks value) {
        setLeftEyebrow(value);
    }

    public void setRightBrow(BrowLandmarks value) {
        setRightEyebrow(value);
    }
}
