// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// what the engine renders a photo with: the face it found (rectangle, landmarks, the two outline
// shapes), the reshape, eye and image parameters, the eye shadow shapes and the contour group.
// The stand-in keeps each value as it is set and hands out what it holds.
package com.torletro.youcammakeup.jniproxy;

public class MakeupSetting {

    private NativeFaceRect faceRect = new NativeFaceRect();
    private NativeFaceResult faceData = new NativeFaceResult();
    private NativeShape shapeOne;
    private NativeShape shapeTwo;
    private boolean reshapeEnabled;
    private boolean fixedFaceData;
    private boolean wholeImage;
    private VN_MakeupCacheMode cacheMode = VN_MakeupCacheMode.CACHE_NONE;
    private final ShapeParams shapeParams = new ShapeParams();
    private final EyeParams eyeParams = new EyeParams();
    private final ImageParams imageParams = new ImageParams();
    private EyeShape leftEyeShadow;
    private EyeShape rightEyeShadow;
    private boolean contourEnabled;
    private int contourFlag;
    private float contourBrightness;
    private int contourWidth;
    private NativePoint contourCenter = new NativePoint();
    private RgbColor highlightColor = new RgbColor();
    private RgbColor shadowColor = new RgbColor();

    public MakeupSetting() {
    }

    public MakeupSetting(MakeupSetting other) {
        faceRect = other.faceRect == null ? null : new NativeFaceRect(other.faceRect);
        faceData = other.faceData == null ? null : new NativeFaceResult(other.faceData);
        shapeOne = other.shapeOne == null ? null : new NativeShape(other.shapeOne);
        shapeTwo = other.shapeTwo == null ? null : new NativeShape(other.shapeTwo);
        reshapeEnabled = other.reshapeEnabled;
        fixedFaceData = other.fixedFaceData;
        wholeImage = other.wholeImage;
        cacheMode = other.cacheMode;
        shapeParams.setFaceWidth(other.shapeParams.getFaceWidth());
        other.eyeParams.copyTo(eyeParams);
        other.imageParams.copyTo(imageParams);
        leftEyeShadow = other.leftEyeShadow;
        rightEyeShadow = other.rightEyeShadow;
        setContour(other.contourFlag, other.contourBrightness, other.contourWidth, other.contourCenter, other.highlightColor, other.shadowColor);
        contourEnabled = other.contourEnabled;
    }

    public NativeFaceRect getFaceRect() {
        return faceRect;
    }

    public NativeFaceResult getFaceData() {
        return faceData;
    }

    public NativeShape getShapeOne() {
        return shapeOne;
    }

    public NativeShape getShapeTwo() {
        return shapeTwo;
    }

    public void setFaceData(NativeFaceRect rect, NativeFaceResult data, NativeShape one, NativeShape two) {
        faceRect = rect;
        faceData = data;
        shapeOne = one;
        shapeTwo = two;
    }

    /** Puts the two sets of feature points into the face data. */
    public void setFeaturePoints(FeaturePoints primary, FeaturePoints secondary) {
        faceData.setPrimaryPoints(primary);
        faceData.setSecondaryPoints(secondary);
    }

    public boolean hasShapeOne() {
        return shapeOne != null && shapeOne.size() > 0;
    }

    public boolean hasShapeTwo() {
        return shapeTwo != null && shapeTwo.size() > 0;
    }

    /** A face was found: its rectangle has an area. */
    public boolean hasValidFace() {
        return faceRect != null && faceRect.getRight() > faceRect.getLeft() && faceRect.getBottom() > faceRect.getTop();
    }

    public boolean isReshapeEnabled() {
        return reshapeEnabled;
    }

    public void setReshapeEnabled(boolean value) {
        reshapeEnabled = value;
    }

    public boolean needsFixedFaceData() {
        return fixedFaceData;
    }

    public void setFixedFaceData(boolean value) {
        fixedFaceData = value;
    }

    /** The effect works on the whole image, which the engine is handed before the pass. */
    public boolean usesWholeImage() {
        return wholeImage;
    }

    public void setWholeImage(boolean value) {
        wholeImage = value;
    }

    public VN_MakeupCacheMode getMakeupCacheMode() {
        return cacheMode;
    }

    public void setMakeupCacheMode(VN_MakeupCacheMode mode) {
        cacheMode = mode;
    }

    public void getShapeParams(ShapeParams out) {
        out.setFaceWidth(shapeParams.getFaceWidth());
    }

    public void setShapeParams(ShapeParams params) {
        shapeParams.setFaceWidth(params.getFaceWidth());
    }

    public void getEyeParams(EyeParams out) {
        eyeParams.copyTo(out);
    }

    public void getImageParams(ImageParams out) {
        imageParams.copyTo(out);
    }

    public boolean hasEyeShadow() {
        return leftEyeShadow != null && rightEyeShadow != null;
    }

    /** Copies the points of the eye shadow shapes into the two given shapes. */
    public void getEyeShadowShapes(EyeShape left, EyeShape right) {
        copyShape(leftEyeShadow, left);
        copyShape(rightEyeShadow, right);
    }

    public void setEyeShadowShapes(EyeShape left, EyeShape right) {
        leftEyeShadow = left;
        rightEyeShadow = right;
    }

    private static void copyShape(EyeShape from, EyeShape to) {
        if (from == null) {
            return;
        }
        to.setLeftCorner(new FacePoint(from.getLeftCorner()));
        to.setTop(new FacePoint(from.getTop()));
        to.setRightCorner(new FacePoint(from.getRightCorner()));
        to.setBottom(new FacePoint(from.getBottom()));
    }

    public boolean hasContour() {
        return contourEnabled;
    }

    public int getContourFlag() {
        return contourFlag;
    }

    public float getContourBrightness() {
        return contourBrightness;
    }

    /** The width of the contour group when no face is found, in pixels. */
    public int getContourWidth() {
        return contourWidth;
    }

    public NativePoint getContourCenter() {
        return contourCenter;
    }

    public RgbColor getHighlightColor() {
        return highlightColor;
    }

    public RgbColor getShadowColor() {
        return shadowColor;
    }

    public void setContour(int flag, float brightness, int width, NativePoint center, RgbColor highlight, RgbColor shadow) {
        contourEnabled = true;
        contourFlag = flag;
        contourBrightness = brightness;
        contourWidth = width;
        contourCenter = center;
        highlightColor = highlight;
        shadowColor = shadow;
    }
}
