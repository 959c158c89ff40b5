// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the landmarks the engine finds on one face. The sample-image reader and the face aligner fill
// the eyes, nose and mouth under different shapes; each is kept in its own field.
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
    private LipShape topLip = new LipShape();
    private LipShape bottomLip = new LipShape();
    private IrisShape leftIris = new IrisShape();
    private IrisShape rightIris = new IrisShape();
    private IrisBound leftIrisBound = new IrisBound();
    private IrisBound rightIrisBound = new IrisBound();
    private FaceOvalShape faceOval = new FaceOvalShape();
    private EyeSocketShape eyeSocket = new EyeSocketShape();
    private EyeShape leftEyeShape = new EyeShape();
    private EyeShape rightEyeShape = new EyeShape();
    private NoseShape noseShape = new NoseShape();
    private MouthShape mouthShape = new MouthShape();
    private FeaturePoints primaryPoints = new FeaturePoints();
    private FeaturePoints secondaryPoints = new FeaturePoints();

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
        topLip = other.topLip == null ? null : new LipShape(other.topLip);
        bottomLip = other.bottomLip == null ? null : new LipShape(other.bottomLip);
        leftIris = other.leftIris == null ? null : new IrisShape(other.leftIris);
        rightIris = other.rightIris == null ? null : new IrisShape(other.rightIris);
        leftIrisBound = other.leftIrisBound == null ? null : new IrisBound(other.leftIrisBound);
        rightIrisBound = other.rightIrisBound == null ? null : new IrisBound(other.rightIrisBound);
        faceOval = other.faceOval == null ? null : new FaceOvalShape(other.faceOval);
        eyeSocket = other.eyeSocket == null ? null : new EyeSocketShape(other.eyeSocket);
        leftEyeShape = other.leftEyeShape == null ? null : new EyeShape(other.leftEyeShape);
        rightEyeShape = other.rightEyeShape == null ? null : new EyeShape(other.rightEyeShape);
        noseShape = other.noseShape == null ? null : new NoseShape(other.noseShape);
        mouthShape = other.mouthShape == null ? null : new MouthShape(other.mouthShape);
        primaryPoints = other.primaryPoints == null ? null : new FeaturePoints(other.primaryPoints);
        secondaryPoints = other.secondaryPoints == null ? null : new FeaturePoints(other.secondaryPoints);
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

    public LipShape getTopLip() {
        return topLip;
    }

    public void setTopLip(LipShape value) {
        topLip = value;
    }

    public LipShape getBottomLip() {
        return bottomLip;
    }

    public void setBottomLip(LipShape value) {
        bottomLip = value;
    }

    public IrisShape getLeftIris() {
        return leftIris;
    }

    public void setLeftIris(IrisShape value) {
        leftIris = value;
    }

    public IrisShape getRightIris() {
        return rightIris;
    }

    public void setRightIris(IrisShape value) {
        rightIris = value;
    }

    public IrisBound getLeftIrisBound() {
        return leftIrisBound;
    }

    public void setLeftIrisBound(IrisBound value) {
        leftIrisBound = value;
    }

    public IrisBound getRightIrisBound() {
        return rightIrisBound;
    }

    public void setRightIrisBound(IrisBound value) {
        rightIrisBound = value;
    }

    public FaceOvalShape getFaceOval() {
        return faceOval;
    }

    public void setFaceOval(FaceOvalShape value) {
        faceOval = value;
    }

    public EyeSocketShape getEyeSocket() {
        return eyeSocket;
    }

    public void setEyeSocket(EyeSocketShape value) {
        eyeSocket = value;
    }

    public EyeShape getLeftEyeShape() {
        return leftEyeShape;
    }

    public void setLeftEyeShape(EyeShape value) {
        leftEyeShape = value;
    }

    public EyeShape getRightEyeShape() {
        return rightEyeShape;
    }

    public void setRightEyeShape(EyeShape value) {
        rightEyeShape = value;
    }

    public NoseShape getNoseShape() {
        return noseShape;
    }

    public void setNoseShape(NoseShape value) {
        noseShape = value;
    }

    public MouthShape getMouthShape() {
        return mouthShape;
    }

    public void setMouthShape(MouthShape value) {
        mouthShape = value;
    }

    public FeaturePoints getPrimaryPoints() {
        return primaryPoints;
    }

    public void setPrimaryPoints(FeaturePoints value) {
        primaryPoints = value;
    }

    public FeaturePoints getSecondaryPoints() {
        return secondaryPoints;
    }

    public void setSecondaryPoints(FeaturePoints value) {
        secondaryPoints = value;
    }

    public void setLeftBrow(BrowLandmarks value) {
        setLeftEyebrow(value);
    }

    public void setRightBrow(BrowLandmarks value) {
        setRightEyebrow(value);
    }

    public void setLeftEye(EyeShape value) {
        setLeftEyeShape(value);
    }

    public void setRightEye(EyeShape value) {
        setRightEyeShape(value);
    }

    public void setNose(NoseShape value) {
        setNoseShape(value);
    }

    public void setMouth(MouthShape value) {
        setMouthShape(value);
    }

    /** The primary points as an image state stores them (a copy), or null. */
    public VenusImageData getPrimaryImageData() {
        return primaryPoints != null ? new VenusImageData(primaryPoints) : null;
    }

    /** The secondary points as an image state stores them (a copy), or null. */
    public VenusImageData getSecondaryImageData() {
        return secondaryPoints != null ? new VenusImageData(secondaryPoints) : null;
    }
}
