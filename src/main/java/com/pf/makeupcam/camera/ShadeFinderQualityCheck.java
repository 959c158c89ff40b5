/*
 * Turns the numeric codes of a SkinCare face check result into quality levels, a validity flag and
 * a single warning for the user. Each answer also takes into account whether the device
 * orientation is supported.
 */
package com.pf.makeupcam.camera;

import keep.annotation.KeepClass;
import keep.annotation.KeepPublicMembers;

/**
 * @hide
 */
@KeepClass
@KeepPublicMembers
public final class ShadeFinderQualityCheck {
    private final SkinCare.SkinCareCheckResult result;
    private final boolean orientationSupported;

    public ShadeFinderQualityCheck(SkinCare.SkinCareCheckResult result,
                                   boolean orientationSupported) {
        this.result = result;
        this.orientationSupported = orientationSupported;
    }

    @KeepClass
    @KeepPublicMembers
    public enum Quality {
        UNKNOWN,
        NOT_GOOD,
        OK,
        GOOD,
    }

    @KeepClass
    @KeepPublicMembers
    public enum WarningType {
        NO,
        KEEP_FACE_IN_CENTER,
        TOO_FAR,
        LOOK_STRAIGHT,
        TOO_DARK,
        BAD_LIGHTING,
        NOT_SUPPORT_ORIENTATION,
    }

    public Quality getFaceAreaQuality() {
        // Code 3 is GOOD, 0 is UNKNOWN, and 1 or 2 is NOT_GOOD; OK is never returned here.
        switch (result.m_face_area_quality) {
            case 3: return Quality.GOOD;
            case 0: return Quality.UNKNOWN;
            default: return Quality.NOT_GOOD;
        }
    }

    public Quality getFrontalFaceQuality() {
        // Code 2 is GOOD, 0 is UNKNOWN, and 1 is NOT_GOOD.
        switch (result.m_face_frontal_quality) {
            case 2: return Quality.GOOD;
            case 0: return Quality.UNKNOWN;
            default: return Quality.NOT_GOOD;
        }
    }

    public Quality getLightingQuality() {
        // Only lighting maps to OK, from code 2; codes 1 and 4 become NOT_GOOD.
        switch (result.m_lighting_quality) {
            case 3: return Quality.GOOD;
            case 0: return Quality.UNKNOWN;
            case 2: return Quality.OK;
            default: return Quality.NOT_GOOD;
        }
    }

    /**
     * Requires a supported orientation, a detected face and a non-zero code in all four quality
     * fields. The codes only need to be non-zero, so poor but known quality still passes.
     */
    public boolean isValid() {
        return orientationSupported &&
                result.m_is_face_detected &&
                result.m_face_frontal_quality != 0 &&
                result.m_face_area_quality != 0 &&
                result.m_lighting_quality != 0 &&
                result.m_naked_eye_quality != 0;
    }

    /**
     * Later checks overwrite earlier ones, so lighting outranks frontal angle, which outranks face
     * area, which outranks detection. For example, area 1, frontal 1 and lighting 3 give
     * LOOK_STRAIGHT. An unsupported orientation overrides all of them.
     */
    public WarningType getWarningType() {
        WarningType warning = result.m_is_face_detected ?
                WarningType.NO : WarningType.KEEP_FACE_IN_CENTER;
        // Codes 0 and 3 leave the detection-based warning unchanged.
        switch (result.m_face_area_quality) {
            case 1:
                warning = WarningType.TOO_FAR;
                break;
            case 2:
                warning = WarningType.KEEP_FACE_IN_CENTER;
                break;
        }
        switch (result.m_face_frontal_quality) {
            case 1:
                warning = WarningType.LOOK_STRAIGHT;
                break;
        }
        switch (result.m_lighting_quality) {
            case 1:
                warning = WarningType.TOO_DARK;
                break;
            case 4:
                warning = WarningType.BAD_LIGHTING;
                break;
        }
        return orientationSupported ? warning : WarningType.NOT_SUPPORT_ORIENTATION;
    }
}
