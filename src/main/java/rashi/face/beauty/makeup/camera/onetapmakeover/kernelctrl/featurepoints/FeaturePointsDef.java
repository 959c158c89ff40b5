/*
 * Names 64 facial landmarks in one enum and hands out fixed selections of them as lists, one per
 * static method. Each call builds a new mutable ArrayList through Guava's varargs factory, so a
 * caller may add, remove or reorder items without changing what the next call returns. The
 * selections overlap: the default list is exactly the union of the face-contour, eye-and-nose,
 * mouth and eyebrow-and-ear lists, with the two ear-top points counted once. A second enum of
 * feature sets sits beside the points, and no method here maps a set to points.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.featurepoints;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state and only static methods, so every list depends on the hard-coded order in each
 * method and nothing else.
 */
public class FeaturePointsDef {


    /**
     * Returns 55 points: the 5 face-contour points, 2 eye centers, 8 eye outline points, 15 mouth
     * points, 5 nose points, 2 ear tops and 18 eyebrow points. It leaves out the ear bottoms, the
     * forehead points and the four constants that no list here uses. Eye outline points come in
     * left, right, top, bottom order, which differs from getEyePoints. Example: index 7 is
     * LEFT_EYE_LEFT, while in getEyePoints it is index 1.
     */
    public static List<FeaturePoints> getDefaultPoints() {
        return Lists.newArrayList(FeaturePoints.LEFT_EYE_CENTER, FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePoints.CHIN_CENTER, FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePoints.MOUTH_LEFT_CORNER, FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePoints.MOUTH_TOP_LIP_1, FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePoints.MOUTH_TOP_LIP_2, FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePoints.MOUTH_INTERP_INNER_LEFT, FeaturePoints.NOSE_TOP, FeaturePoints.NOSE_RIGHT, FeaturePoints.NOSE_BOTTOM, FeaturePoints.NOSE_LEFT, FeaturePoints.NOSE_BRIDGE_TOP, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP, FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePoints.LEFT_EYEBROW_TOP, FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePoints.BROW_3D_LEFT_INNER, FeaturePoints.BROW_3D_LEFT_BOTTOM);




    }

    /**
     * Returns 5 points, the four side shape points and the chin center, in the same order they
     * open the default list after the eye centers.
     */
    public static List<FeaturePoints> getFaceContourPoints() {
        return Lists.newArrayList(FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePoints.CHIN_CENTER);

    }


    /**
     * Returns a new empty list with capacity 0 for callers that need a point list but want no
     * landmarks; adding to it grows it as usual.
     */
    public static List<FeaturePoints> getEmptyPoints() {
        return new ArrayList(0);
    }

    /**
     * Returns 10 points, five per eye in enum order: center, left, top, right, bottom, left eye
     * first.
     */
    public static List<FeaturePoints> getEyePoints() {
        return Lists.newArrayList(FeaturePoints.LEFT_EYE_CENTER, FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_BOTTOM);

    }

    /**
     * Returns 17 points: the 10 eye points of getEyePoints in the same order, then the 5 nose
     * points, then both ear tops. Ear bottoms are not included.
     */
    public static List<FeaturePoints> getEyeNosePoints() {
        return Lists.newArrayList(FeaturePoints.LEFT_EYE_CENTER,  FeaturePoints.LEFT_EYE_LEFT,  FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_RIGHT,  FeaturePoints.LEFT_EYE_BOTTOM,  FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_BOTTOM,  FeaturePoints.NOSE_TOP, FeaturePoints.NOSE_RIGHT, FeaturePoints.NOSE_BOTTOM, FeaturePoints.NOSE_LEFT, FeaturePoints.NOSE_BRIDGE_TOP,FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP);

    }

    /**
     * Returns the 15 mouth points in the order the default list uses. MOUTH_BOTTOM_LIP_2 and
     * MOUTH_CENTER exist in the enum but are not in this or any other list except getAllPoints.
     */
    public static List<FeaturePoints> getMouthPoints() {
        return Lists.newArrayList(FeaturePoints.MOUTH_LEFT_CORNER, FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePoints.MOUTH_TOP_LIP_1, FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePoints.MOUTH_TOP_LIP_2, FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePoints.MOUTH_INTERP_INNER_LEFT);

    }

    /**
     * Returns 20 points: 6 plain eyebrow points, right brow first, then 12 BROW_3D points, right
     * side first, then both ear tops. The _BOTTOM plain eyebrow constants are left out.
     */
    public static List<FeaturePoints> getEyebrowEarPoints() {
        return Lists.newArrayList(FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePoints.LEFT_EYEBROW_TOP, FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePoints.BROW_3D_LEFT_INNER, FeaturePoints.BROW_3D_LEFT_BOTTOM, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP);

    }

    /**
     * Returns 14 points: 8 eye outline points without the centers, the two upper shape points,
     * then ear bottoms before ear tops. Besides the two all-face lists, this is the only list that
     * holds the ear bottoms.
     */
    public static List<FeaturePoints> getEyeContourPoints() {
        return Lists.newArrayList(FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.LEFT_EAR_BOTTOM, FeaturePoints.RIGHT_EAR_BOTTOM, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP);

    }

    /**
     * Returns 60 points: the 55 default points, with both ear bottoms inserted right after the ear
     * tops and the three forehead points appended. Indices run LEFT_EAR_TOP 35, RIGHT_EAR_TOP 36,
     * LEFT_EAR_BOTTOM 37, RIGHT_EAR_BOTTOM 38.
     */
    public static List<FeaturePoints> getAllFacePoints() {
        return Lists.newArrayList(FeaturePoints.LEFT_EYE_CENTER, FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePoints.CHIN_CENTER, FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePoints.MOUTH_LEFT_CORNER, FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePoints.MOUTH_TOP_LIP_1, FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePoints.MOUTH_TOP_LIP_2, FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePoints.MOUTH_INTERP_INNER_LEFT, FeaturePoints.NOSE_TOP, FeaturePoints.NOSE_RIGHT, FeaturePoints.NOSE_BOTTOM, FeaturePoints.NOSE_LEFT, FeaturePoints.NOSE_BRIDGE_TOP, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP, FeaturePoints.LEFT_EAR_BOTTOM, FeaturePoints.RIGHT_EAR_BOTTOM, FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePoints.LEFT_EYEBROW_TOP, FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePoints.BROW_3D_LEFT_INNER, FeaturePoints.BROW_3D_LEFT_BOTTOM, FeaturePoints.FOREHEAD_LEFT, FeaturePoints.FOREHEAD_MIDDLE, FeaturePoints.FOREHEAD_RIGHT);
    }

    /**
     * Holds the same 60 points as getAllFacePoints and differs only in ear order, which groups
     * each ear's top and bottom: LEFT_EAR_TOP 35, LEFT_EAR_BOTTOM 36, RIGHT_EAR_TOP 37,
     * RIGHT_EAR_BOTTOM 38. Any code that reads these lists by index has to use the matching
     * method, because those two slots swap.
     */
    public static List<FeaturePoints> getAllFacePointsGrouped() {
        return Lists.newArrayList(FeaturePoints.LEFT_EYE_CENTER, FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePoints.CHIN_CENTER, FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePoints.MOUTH_LEFT_CORNER, FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePoints.MOUTH_TOP_LIP_1, FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePoints.MOUTH_TOP_LIP_2, FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePoints.MOUTH_INTERP_INNER_LEFT, FeaturePoints.NOSE_TOP, FeaturePoints.NOSE_RIGHT, FeaturePoints.NOSE_BOTTOM, FeaturePoints.NOSE_LEFT, FeaturePoints.NOSE_BRIDGE_TOP, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.LEFT_EAR_BOTTOM, FeaturePoints.RIGHT_EAR_TOP, FeaturePoints.RIGHT_EAR_BOTTOM, FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePoints.LEFT_EYEBROW_TOP, FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePoints.BROW_3D_LEFT_INNER, FeaturePoints.BROW_3D_LEFT_BOTTOM, FeaturePoints.FOREHEAD_LEFT, FeaturePoints.FOREHEAD_MIDDLE, FeaturePoints.FOREHEAD_RIGHT);
    }

    /**
     * Returns all 64 enum constants in declaration order, so this list alone also holds
     * MOUTH_BOTTOM_LIP_2, MOUTH_CENTER and the two _BOTTOM plain eyebrow points. Inserting a
     * constant in the middle of the enum shifts every later index here and every ordinal.
     */
    public static List<FeaturePoints> getAllPoints() {
        return Lists.newArrayList(FeaturePoints.values());
    }

    /**
     * Declares 12 constants whose ordinals follow their order here, 0 for SKIN_SET through 11 for
     * ACCESSORY_SET.
     */
    public enum FeatureSets {
        SKIN_SET,
        RESHAPE_SET,
        PIMPLE_SET,
        EYE_SET,
        CONTOUR_NOSE_SET,
        MOUTH_SET,
        EYEBROW_SET,
        LOOK_SET,
        FACE_TATTOO_SET,
        HAIR_SET,
        EYE_FEATURE_SET,
        ACCESSORY_SET;
    }


    /**
     * Declaration order fixes ordinals and the order of getAllPoints; the other lists use their
     * own orders and do not follow it. Example: the enum lists FOREHEAD_MIDDLE before
     * FOREHEAD_LEFT, yet both all-face lists end with left, middle, right.
     */
    public enum FeaturePoints {
        LEFT_EYE_CENTER,
        LEFT_EYE_LEFT,
        LEFT_EYE_TOP,
        LEFT_EYE_RIGHT,
        LEFT_EYE_BOTTOM,
        RIGHT_EYE_CENTER,
        RIGHT_EYE_LEFT,
        RIGHT_EYE_TOP,
        RIGHT_EYE_RIGHT,
        RIGHT_EYE_BOTTOM,
        NOSE_TOP,
        NOSE_RIGHT,
        NOSE_BOTTOM,
        NOSE_LEFT,
        NOSE_BRIDGE_TOP,
        LEFT_SHAPE_TOP,
        LEFT_SHAPE_BOTTOM,
        RIGHT_SHAPE_TOP,
        RIGHT_SHAPE_BOTTOM,
        LEFT_EAR_TOP,
        LEFT_EAR_BOTTOM,
        RIGHT_EAR_TOP,
        RIGHT_EAR_BOTTOM,
        CHIN_CENTER,
        MOUTH_LEFT_CORNER,
        MOUTH_RIGHT_CORNER,
        MOUTH_TOP_LIP_1,
        MOUTH_TOP_LIP_2,
        MOUTH_BOTTOM_LIP_1,
        /**
         * Not selected by any list except getAllPoints.
         */
        MOUTH_BOTTOM_LIP_2,
        MOUTH_INTERP_TOP_LEFT,
        MOUTH_INTERP_TOP_RIGHT,
        MOUTH_INTERP_BOTTOM_LEFT,
        MOUTH_INTERP_BOTTOM_RIGHT,
        MOUTH_INTERP_LOWER_RIGHT,
        MOUTH_INTERP_LOWER_LEFT,
        MOUTH_INTERP_UPPER_RIGHT,
        MOUTH_INTERP_UPPER_LEFT,
        MOUTH_INTERP_INNER_RIGHT,
        MOUTH_INTERP_INNER_LEFT,
        /**
         * Also only reached through getAllPoints.
         */
        MOUTH_CENTER,
        RIGHT_EYEBROW_LEFT,
        RIGHT_EYEBROW_TOP,
        RIGHT_EYEBROW_RIGHT,
        /**
         * This and LEFT_EYEBROW_BOTTOM appear in no selection list; the eyebrow lists use only
         * left, top and right for the plain brows.
         */
        RIGHT_EYEBROW_BOTTOM,
        LEFT_EYEBROW_LEFT,
        LEFT_EYEBROW_TOP,
        LEFT_EYEBROW_RIGHT,
        LEFT_EYEBROW_BOTTOM,
        BROW_3D_RIGHT_OUTER,
        BROW_3D_RIGHT_TOP_OUTER,
        BROW_3D_RIGHT_TOP_MIDDLE,
        BROW_3D_RIGHT_TOP_INNER,
        BROW_3D_RIGHT_INNER,
        BROW_3D_RIGHT_BOTTOM,
        BROW_3D_LEFT_OUTER,
        BROW_3D_LEFT_TOP_OUTER,
        BROW_3D_LEFT_TOP_MIDDLE,
        BROW_3D_LEFT_TOP_INNER,
        BROW_3D_LEFT_INNER,
        BROW_3D_LEFT_BOTTOM,
        /**
         * The enum places middle first, while the list methods put left first.
         */
        FOREHEAD_MIDDLE,
        FOREHEAD_LEFT,
        FOREHEAD_RIGHT;
    }
}
