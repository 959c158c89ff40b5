/*
 * Converts a flat list of 2D face points into the grouped landmark objects a NativeFaceResult
 * expects. Positions in the list are fixed by the ordinals of the nested enum, cached as int
 * constants; populateAlignData checks the list is long enough, then calls one builder per face
 * part and passes each result to the matching setter. Every builder copies x and y of its points
 * into fresh NativePoint objects, and together the builders read each of the 51 list positions
 * exactly once.
 */
package com.pf.ymk.engine;

import android.graphics.PointF;

import com.torletro.youcammakeup.jniproxy.BrowLandmarks;
import com.torletro.youcammakeup.jniproxy.ChinLandmarks;
import com.torletro.youcammakeup.jniproxy.EarLandmarks;
import com.torletro.youcammakeup.jniproxy.EyeLandmarks;
import com.torletro.youcammakeup.jniproxy.FaceShapeLandmarks;
import com.torletro.youcammakeup.jniproxy.ForeheadLandmarks;
import com.torletro.youcammakeup.jniproxy.JsonUtils;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.NativePoint;
import com.torletro.youcammakeup.jniproxy.NoseLandmarks;
import com.pf.common.utility.Log;

import java.util.List;

public class FaceAlignDataUtils {

    /**
     * Declaration order is the contract with whoever fills the point list: ordinal n names the
     * point at index n, so inserting or reordering constants shifts every later index. The last
     * constant is not a landmark; its ordinal, 51, equals the number of real landmarks.
     */
    enum SB_Face_LandmarkType {
        SB_LEFT_BROW_LEFT,
        SB_LEFT_BROW_TOP,
        SB_LEFT_BROW_RIGHT,
        SB_LEFT_BROW_BOTTOM,
        SB_LEFT_EYE_LEFT,
        SB_LEFT_EYE_TOP,
        SB_LEFT_EYE_RIGHT,
        SB_LEFT_EYE_BOTTOM,
        SB_LEFT_EYE_CENTER,
        SB_RIGHT_BROW_LEFT,
        SB_RIGHT_BROW_TOP,
        SB_RIGHT_BROW_RIGHT,
        SB_RIGHT_BROW_BOTTOM,
        SB_RIGHT_EYE_LEFT,
        SB_RIGHT_EYE_TOP,
        SB_RIGHT_EYE_RIGHT,
        SB_RIGHT_EYE_BOTTOM,
        SB_RIGHT_EYE_CENTER,
        SB_NOSE_LEFT,
        SB_NOSE_TOP,
        SB_NOSE_RIGHT,
        SB_NOSE_BOTTOM,
        SB_MOUTH_LEFT_CORNER,
        SB_MOUTH_TOP_LIP_1,
        SB_MOUTH_TOP_LIP_2,
        SB_MOUTH_RIGHT_CORNER,
        SB_MOUTH_BOTTOM_LIP_1,
        SB_MOUTH_BOTTOM_LIP_2,
        SB_CHIN,
        SB_LEFT_EAR_TOP,
        SB_LEFT_EAR_BOTTOM,
        SB_LEFT_FACE_SHAPE_1,
        SB_LEFT_FACE_SHAPE_2,
        SB_RIGHT_EAR_TOP,
        SB_RIGHT_EAR_BOTTOM,
        SB_RIGHT_FACE_SHAPE_1,
        SB_RIGHT_FACE_SHAPE_2,
        SB_MOUTH_INTERP_TOP_RIGHT,
        SB_MOUTH_INTERP_TOP_LEFT,
        SB_MOUTH_INTERP_BOTTOM_RIGHT,
        SB_MOUTH_INTERP_BOTTOM_LEFT,
        SB_MOUTH_INTERP_INNER_RIGHT,
        SB_MOUTH_INTERP_INNER_LEFT,
        SB_MOUTH_INTERP_UPPER_LEFT,
        SB_MOUTH_INTERP_UPPER_RIGHT,
        SB_MOUTH_INTERP_LOWER_LEFT,
        SB_MOUTH_INTERP_LOWER_RIGHT,
        SB_NOSE_BRIDGE_TOP,
        SB_FOREHEAD_MIDDLE,
        SB_FOREHEAD_LEFT,
        SB_FOREHEAD_RIGHT,
        SB_LANDMARK_AMOUNT
    }

    /**
     * Each constant caches an enum ordinal as a plain list index, computed once when the class
     * loads; the left brow occupies 0 through 3.
     */
    static final int leftBrowLeftIndex = SB_Face_LandmarkType.SB_LEFT_BROW_LEFT.ordinal();
    static final int leftBrowTopIndex = SB_Face_LandmarkType.SB_LEFT_BROW_TOP.ordinal();
    static final int leftBrowRightIndex = SB_Face_LandmarkType.SB_LEFT_BROW_RIGHT.ordinal();
    static final int leftBrowBottomIndex = SB_Face_LandmarkType.SB_LEFT_BROW_BOTTOM.ordinal();

    /**
     * Left eye occupies 4 through 8, with the center point last.
     */
    static final int leftEyeLeftIndex = SB_Face_LandmarkType.SB_LEFT_EYE_LEFT.ordinal();
    static final int leftEyeTopIndex = SB_Face_LandmarkType.SB_LEFT_EYE_TOP.ordinal();
    static final int leftEyeRightIndex = SB_Face_LandmarkType.SB_LEFT_EYE_RIGHT.ordinal();
    static final int leftEyeBottomIndex = SB_Face_LandmarkType.SB_LEFT_EYE_BOTTOM.ordinal();
    static final int leftEyeCenterIndex = SB_Face_LandmarkType.SB_LEFT_EYE_CENTER.ordinal();

    /**
     * The right side repeats the same layout offset by 9: brow 9 to 12, eye 13 to 17.
     */
    static final int rightBrowLeftIndex = SB_Face_LandmarkType.SB_RIGHT_BROW_LEFT.ordinal();
    static final int rightBrowTopIndex = SB_Face_LandmarkType.SB_RIGHT_BROW_TOP.ordinal();
    static final int rightBrowRightIndex = SB_Face_LandmarkType.SB_RIGHT_BROW_RIGHT.ordinal();
    static final int rightBrowBottomIndex = SB_Face_LandmarkType.SB_RIGHT_BROW_BOTTOM.ordinal();

    static final int rightEyeLeftIndex = SB_Face_LandmarkType.SB_RIGHT_EYE_LEFT.ordinal();
    static final int rightEyeTopIndex = SB_Face_LandmarkType.SB_RIGHT_EYE_TOP.ordinal();
    static final int rightEyeRightIndex = SB_Face_LandmarkType.SB_RIGHT_EYE_RIGHT.ordinal();
    static final int rightEyeBottomIndex = SB_Face_LandmarkType.SB_RIGHT_EYE_BOTTOM.ordinal();
    static final int rightEyeCenterIndex = SB_Face_LandmarkType.SB_RIGHT_EYE_CENTER.ordinal();

    /**
     * Nose points are 18 to 21; the nose bridge-top point is not here but at 47, near the end of
     * the enum.
     */
    static final int noseLeftIndex = SB_Face_LandmarkType.SB_NOSE_LEFT.ordinal();
    static final int noseTopIndex = SB_Face_LandmarkType.SB_NOSE_TOP.ordinal();
    static final int noseRightIndex = SB_Face_LandmarkType.SB_NOSE_RIGHT.ordinal();
    static final int noseBottomIndex = SB_Face_LandmarkType.SB_NOSE_BOTTOM.ordinal();

    /**
     * Lip points are 22 to 27, ordered left corner, two top, right corner, two bottom.
     */
    static final int mouthLeftCornerIndex = SB_Face_LandmarkType.SB_MOUTH_LEFT_CORNER.ordinal();
    static final int mouthTopLip1Index = SB_Face_LandmarkType.SB_MOUTH_TOP_LIP_1.ordinal();
    static final int mouthTopLip2Index = SB_Face_LandmarkType.SB_MOUTH_TOP_LIP_2.ordinal();
    static final int mouthRightCornerIndex = SB_Face_LandmarkType.SB_MOUTH_RIGHT_CORNER.ordinal();
    static final int mouthBottomLip1Index = SB_Face_LandmarkType.SB_MOUTH_BOTTOM_LIP_1.ordinal();
    static final int mouthBottomLip2Index = SB_Face_LandmarkType.SB_MOUTH_BOTTOM_LIP_2.ordinal();

    /**
     * Chin is a single point at 28.
     */
    static final int chinIndex = SB_Face_LandmarkType.SB_CHIN.ordinal();

    /**
     * Ears and face-shape points alternate by side: left ear 29 to 30, left shape 31 to 32, right
     * ear 33 to 34, right shape 35 to 36.
     */
    static final int leftEarTopIndex = SB_Face_LandmarkType.SB_LEFT_EAR_TOP.ordinal();
    static final int leftEarBottomIndex = SB_Face_LandmarkType.SB_LEFT_EAR_BOTTOM.ordinal();

    static final int leftFaceShape1Index = SB_Face_LandmarkType.SB_LEFT_FACE_SHAPE_1.ordinal();
    static final int leftFaceShape2Index = SB_Face_LandmarkType.SB_LEFT_FACE_SHAPE_2.ordinal();

    static final int rightEarTopIndex = SB_Face_LandmarkType.SB_RIGHT_EAR_TOP.ordinal();
    static final int rightEarBottomIndex = SB_Face_LandmarkType.SB_RIGHT_EAR_BOTTOM.ordinal();

    static final int rightFaceShape1Index = SB_Face_LandmarkType.SB_RIGHT_FACE_SHAPE_1.ordinal();
    static final int rightFaceShape2Index = SB_Face_LandmarkType.SB_RIGHT_FACE_SHAPE_2.ordinal();

    /**
     * Ten interpolated mouth points, 37 to 46; within pairs the enum lists right before left for
     * top, bottom and inner, but left before right for upper and lower.
     */
    static final int mouthInterpTopRightIndex = SB_Face_LandmarkType.SB_MOUTH_INTERP_TOP_RIGHT.ordinal();
    static final int mouthInterpTopLeftIndex = SB_Face_LandmarkType.SB_MOUTH_INTERP_TOP_LEFT.ordinal();
    static final int mouthInterpBottomRightIndex = SB_Face_LandmarkType.SB_MOUTH_INTERP_BOTTOM_RIGHT.ordinal();
    static final int mouthInterpBottomLeftIndex = SB_Face_LandmarkType.SB_MOUTH_INTERP_BOTTOM_LEFT.ordinal();
    static final int mouthInterpInnerRightIndex = SB_Face_LandmarkType.SB_MOUTH_INTERP_INNER_RIGHT.ordinal();
    static final int mouthInterpInnerLeftIndex = SB_Face_LandmarkType.SB_MOUTH_INTERP_INNER_LEFT.ordinal();
    static final int mouthInterpUpperLeftIndex = SB_Face_LandmarkType.SB_MOUTH_INTERP_UPPER_LEFT.ordinal();
    static final int mouthInterpUpperRightIndex = SB_Face_LandmarkType.SB_MOUTH_INTERP_UPPER_RIGHT.ordinal();
    static final int mouthInterpLowerLeftIndex = SB_Face_LandmarkType.SB_MOUTH_INTERP_LOWER_LEFT.ordinal();
    static final int mouthInterpLowerRightIndex = SB_Face_LandmarkType.SB_MOUTH_INTERP_LOWER_RIGHT.ordinal();

    static final int noseBridgeTopIndex = SB_Face_LandmarkType.SB_NOSE_BRIDGE_TOP.ordinal();

    /**
     * Forehead middle, left and right are 48, 49 and 50, the last real landmarks.
     */
    static final int foreheadMiddleIndex = SB_Face_LandmarkType.SB_FOREHEAD_MIDDLE.ordinal();
    static final int foreheadLeftIndex = SB_Face_LandmarkType.SB_FOREHEAD_LEFT.ordinal();
    static final int foreheadRightIndex = SB_Face_LandmarkType.SB_FOREHEAD_RIGHT.ordinal();

    /**
     * Equals 51 and serves as the minimum list size rather than as an index into the list.
     */
    static final int landmarkCountIndex = SB_Face_LandmarkType.SB_LANDMARK_AMOUNT.ordinal();

    /**
     * Fills every landmark group of nativeFaceResult from pointList. A list shorter than 51 is
     * logged and not read, leaving nativeFaceResult unchanged; a longer list is accepted and
     * entries from index 51 on are ignored. This length check is the only guard the builders get,
     * and a null pointList fails at size() with a NullPointerException.
     */
    public static void populateAlignData(List<PointF> pointList, NativeFaceResult nativeFaceResult) {
        // The comparison is strict, so a list of exactly 51 points passes.
        if (pointList.size() < landmarkCountIndex) {
            Log.e("FaceAlignDataUtils", "The size of pointList is less than " + landmarkCountIndex + ".");
            return;
        }

        // Each builder reads only pointList and returns a new object, so the order of these setter
        // calls does not change which values are read.
        nativeFaceResult.setChin(buildChin(pointList));
        nativeFaceResult.setLeftBrow(buildLeftBrow(pointList));
        nativeFaceResult.setLeftEar(buildLeftEar(pointList));
        nativeFaceResult.setLeftEye(buildLeftEye(pointList));
        nativeFaceResult.setLeftFaceShape(buildLeftFaceShape(pointList));
        nativeFaceResult.setMouth(buildMouth(pointList));
        nativeFaceResult.setNose(buildNose(pointList));

        nativeFaceResult.setRightBrow(buildRightBrow(pointList));
        nativeFaceResult.setRightEar(buildRightEar(pointList));
        nativeFaceResult.setRightEye(buildRightEye(pointList));
        nativeFaceResult.setRightFaceShape(buildRightFaceShape(pointList));

        // Forehead reads the highest indices, 48 to 50, which is what the 51-entry check above
        // protects.
        nativeFaceResult.setForehead(buildForehead(pointList));
    }

    /**
     * Builds a four-point brow from indices 0 to 3, mapped to left, top, right and bottom in that
     * order. Like every builder here it does no bounds check of its own: called directly with
     * fewer than 4 points, List.get throws IndexOutOfBoundsException.
     */
    static BrowLandmarks buildLeftBrow(List<PointF> pointList) {
        BrowLandmarks browLandmarks = new BrowLandmarks();

        // Coordinates are copied as float values, so later edits to the source PointF are not
        // reflected in the NativePoint.
        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftBrowLeftIndex).x);
        nativePoint.setY(pointList.get(leftBrowLeftIndex).y);
        browLandmarks.setLeft(nativePoint);

        // A fresh NativePoint is made for each landmark instead of reusing the previous one, so no
        // two setters receive the same object.
        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftBrowTopIndex).x);
        nativePoint.setY(pointList.get(leftBrowTopIndex).y);
        browLandmarks.setTop(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftBrowRightIndex).x);
        nativePoint.setY(pointList.get(leftBrowRightIndex).y);
        browLandmarks.setRight(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftBrowBottomIndex).x);
        nativePoint.setY(pointList.get(leftBrowBottomIndex).y);
        browLandmarks.setBottom(nativePoint);

        return browLandmarks;
    }

    /**
     * Same four-point layout as the left brow, read from indices 9 to 12; a direct call needs at
     * least 13 points.
     */
    static BrowLandmarks buildRightBrow(List<PointF> pointList) {
        BrowLandmarks browLandmarks = new BrowLandmarks();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightBrowLeftIndex).x);
        nativePoint.setY(pointList.get(rightBrowLeftIndex).y);
        browLandmarks.setLeft(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightBrowTopIndex).x);
        nativePoint.setY(pointList.get(rightBrowTopIndex).y);
        browLandmarks.setTop(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightBrowRightIndex).x);
        nativePoint.setY(pointList.get(rightBrowRightIndex).y);
        browLandmarks.setRight(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightBrowBottomIndex).x);
        nativePoint.setY(pointList.get(rightBrowBottomIndex).y);
        browLandmarks.setBottom(nativePoint);
        return browLandmarks;
    }

    /**
     * Five points from indices 4 to 8, with the center taken from 8; a direct call needs at least
     * 9 points.
     */
    static EyeLandmarks buildLeftEye(List<PointF> pointList) {
        EyeLandmarks eyeLandmarks = new EyeLandmarks();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftEyeLeftIndex).x);
        nativePoint.setY(pointList.get(leftEyeLeftIndex).y);
        eyeLandmarks.setLeft(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftEyeTopIndex).x);
        nativePoint.setY(pointList.get(leftEyeTopIndex).y);
        eyeLandmarks.setTop(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftEyeRightIndex).x);
        nativePoint.setY(pointList.get(leftEyeRightIndex).y);
        eyeLandmarks.setRight(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftEyeBottomIndex).x);
        nativePoint.setY(pointList.get(leftEyeBottomIndex).y);
        eyeLandmarks.setBottom(nativePoint);

        // Center is read last and from the highest left-eye index, 8, matching its place in the
        // enum.
        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftEyeCenterIndex).x);
        nativePoint.setY(pointList.get(leftEyeCenterIndex).y);
        eyeLandmarks.setCenter(nativePoint);

        return eyeLandmarks;
    }

    /**
     * Mirror of buildLeftEye over indices 13 to 17, so a direct call needs at least 18 points.
     */
    static EyeLandmarks buildRightEye(List<PointF> pointList) {
        EyeLandmarks eyeLandmarks = new EyeLandmarks();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightEyeLeftIndex).x);
        nativePoint.setY(pointList.get(rightEyeLeftIndex).y);
        eyeLandmarks.setLeft(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightEyeTopIndex).x);
        nativePoint.setY(pointList.get(rightEyeTopIndex).y);
        eyeLandmarks.setTop(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightEyeRightIndex).x);
        nativePoint.setY(pointList.get(rightEyeRightIndex).y);
        eyeLandmarks.setRight(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightEyeBottomIndex).x);
        nativePoint.setY(pointList.get(rightEyeBottomIndex).y);
        eyeLandmarks.setBottom(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightEyeCenterIndex).x);
        nativePoint.setY(pointList.get(rightEyeCenterIndex).y);
        eyeLandmarks.setCenter(nativePoint);

        return eyeLandmarks;
    }

    /**
     * Only top and bottom are set, from 29 and 30.
     */
    static EarLandmarks buildLeftEar(List<PointF> pointList) {
        EarLandmarks earLandmarks = new EarLandmarks();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftEarTopIndex).x);
        nativePoint.setY(pointList.get(leftEarTopIndex).y);
        earLandmarks.setTop(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftEarBottomIndex).x);
        nativePoint.setY(pointList.get(leftEarBottomIndex).y);
        earLandmarks.setBottom(nativePoint);

        return earLandmarks;
    }

    /**
     * Top and bottom from 33 and 34; in the list the right ear follows the left face shape, not
     * the left ear.
     */
    static EarLandmarks buildRightEar(List<PointF> pointList) {
        EarLandmarks earLandmarks = new EarLandmarks();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightEarTopIndex).x);
        nativePoint.setY(pointList.get(rightEarTopIndex).y);
        earLandmarks.setTop(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightEarBottomIndex).x);
        nativePoint.setY(pointList.get(rightEarBottomIndex).y);
        earLandmarks.setBottom(nativePoint);

        return earLandmarks;
    }

    /**
     * Two points, 31 and 32, go to shape1 and shape2 in that order.
     */
    static FaceShapeLandmarks buildLeftFaceShape(List<PointF> pointList) {
        FaceShapeLandmarks faceShapeLandmarks = new FaceShapeLandmarks();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftFaceShape1Index).x);
        nativePoint.setY(pointList.get(leftFaceShape1Index).y);
        faceShapeLandmarks.setShape1(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(leftFaceShape2Index).x);
        nativePoint.setY(pointList.get(leftFaceShape2Index).y);
        faceShapeLandmarks.setShape2(nativePoint);

        return faceShapeLandmarks;
    }

    /**
     * shape1 and shape2 come from 35 and 36.
     */
    static FaceShapeLandmarks buildRightFaceShape(List<PointF> pointList) {
        FaceShapeLandmarks faceShapeLandmarks = new FaceShapeLandmarks();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightFaceShape1Index).x);
        nativePoint.setY(pointList.get(rightFaceShape1Index).y);
        faceShapeLandmarks.setShape1(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(rightFaceShape2Index).x);
        nativePoint.setY(pointList.get(rightFaceShape2Index).y);
        faceShapeLandmarks.setShape2(nativePoint);

        return faceShapeLandmarks;
    }

    /**
     * Five points: left, top, right and bottom from 18 to 21, plus the bridge top from 47, so a
     * direct call needs at least 48 entries even though the other nose points sit much earlier.
     */
    static NoseLandmarks buildNose(List<PointF> pointList) {
        NoseLandmarks noseLandmarks = new NoseLandmarks();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(noseLeftIndex).x);
        nativePoint.setY(pointList.get(noseLeftIndex).y);
        noseLandmarks.setLeft(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(noseTopIndex).x);
        nativePoint.setY(pointList.get(noseTopIndex).y);
        noseLandmarks.setTop(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(noseRightIndex).x);
        nativePoint.setY(pointList.get(noseRightIndex).y);
        noseLandmarks.setRight(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(noseBottomIndex).x);
        nativePoint.setY(pointList.get(noseBottomIndex).y);
        noseLandmarks.setBottom(nativePoint);

        // Bridge top is the only nose point outside the 18 to 21 block.
        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(noseBridgeTopIndex).x);
        nativePoint.setY(pointList.get(noseBridgeTopIndex).y);
        noseLandmarks.setBridgeTop(nativePoint);

        return noseLandmarks;
    }

    /**
     * Fills the mouth container, a JsonUtils instance, with sixteen points: six corner and lip
     * points from 22 to 27 and ten interpolated points from 37 to 46. When editing, pair each
     * setter with its named index, not with its neighbour in list order.
     */
    static JsonUtils buildMouth(List<PointF> pointList) {
        JsonUtils mouthLandmarks = new JsonUtils();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthLeftCornerIndex).x);
        nativePoint.setY(pointList.get(mouthLeftCornerIndex).y);
        mouthLandmarks.setLeftCorner(nativePoint);

        // Right corner is read from 25, out of list order, straight after the left corner at 22.
        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthRightCornerIndex).x);
        nativePoint.setY(pointList.get(mouthRightCornerIndex).y);
        mouthLandmarks.setRightCorner(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthTopLip1Index).x);
        nativePoint.setY(pointList.get(mouthTopLip1Index).y);
        mouthLandmarks.setTopLip1(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthTopLip2Index).x);
        nativePoint.setY(pointList.get(mouthTopLip2Index).y);
        mouthLandmarks.setTopLip2(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthBottomLip1Index).x);
        nativePoint.setY(pointList.get(mouthBottomLip1Index).y);
        mouthLandmarks.setBottomLip1(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthBottomLip2Index).x);
        nativePoint.setY(pointList.get(mouthBottomLip2Index).y);
        mouthLandmarks.setBottomLip2(nativePoint);

        // Interpolated points start here; each is read by its named constant, so the
        // right-before-left list order of the top pair (37 right, 38 left) has no effect on which
        // setter gets which point.
        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthInterpTopLeftIndex).x);
        nativePoint.setY(pointList.get(mouthInterpTopLeftIndex).y);
        mouthLandmarks.setInterpTopLeft(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthInterpTopRightIndex).x);
        nativePoint.setY(pointList.get(mouthInterpTopRightIndex).y);
        mouthLandmarks.setInterpTopRight(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthInterpBottomLeftIndex).x);
        nativePoint.setY(pointList.get(mouthInterpBottomLeftIndex).y);
        mouthLandmarks.setInterpBottomLeft(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthInterpBottomRightIndex).x);
        nativePoint.setY(pointList.get(mouthInterpBottomRightIndex).y);
        mouthLandmarks.setInterpBottomRight(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthInterpInnerLeftIndex).x);
        nativePoint.setY(pointList.get(mouthInterpInnerLeftIndex).y);
        mouthLandmarks.setInterpInnerLeft(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthInterpInnerRightIndex).x);
        nativePoint.setY(pointList.get(mouthInterpInnerRightIndex).y);
        mouthLandmarks.setInterpInnerRight(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthInterpUpperLeftIndex).x);
        nativePoint.setY(pointList.get(mouthInterpUpperLeftIndex).y);
        mouthLandmarks.setInterpUpperLeft(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthInterpUpperRightIndex).x);
        nativePoint.setY(pointList.get(mouthInterpUpperRightIndex).y);
        mouthLandmarks.setInterpUpperRight(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthInterpLowerLeftIndex).x);
        nativePoint.setY(pointList.get(mouthInterpLowerLeftIndex).y);
        mouthLandmarks.setInterpLowerLeft(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(mouthInterpLowerRightIndex).x);
        nativePoint.setY(pointList.get(mouthInterpLowerRightIndex).y);
        mouthLandmarks.setInterpLowerRight(nativePoint);

        return mouthLandmarks;
    }

    /**
     * A one-point group holding index 28.
     */
    static ChinLandmarks buildChin(List<PointF> pointList) {
        ChinLandmarks chinLandmarks = new ChinLandmarks();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(chinIndex).x);
        nativePoint.setY(pointList.get(chinIndex).y);
        chinLandmarks.setChin(nativePoint);

        return chinLandmarks;
    }

    /**
     * Three points: middle from 48, left from 49, right from 50.
     */
    static ForeheadLandmarks buildForehead(List<PointF> pointList) {
        ForeheadLandmarks foreheadLandmarks = new ForeheadLandmarks();

        NativePoint nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(foreheadMiddleIndex).x);
        nativePoint.setY(pointList.get(foreheadMiddleIndex).y);
        foreheadLandmarks.setMiddle(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(foreheadLeftIndex).x);
        nativePoint.setY(pointList.get(foreheadLeftIndex).y);
        foreheadLandmarks.setLeft(nativePoint);

        nativePoint = new NativePoint();
        nativePoint.setX(pointList.get(foreheadRightIndex).x);
        nativePoint.setY(pointList.get(foreheadRightIndex).y);
        foreheadLandmarks.setRight(nativePoint);

        return foreheadLandmarks;
    }
}
