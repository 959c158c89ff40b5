/*
 * Holds a lookup table from BeautyMode to the integers 1 through 16, filled once when the class is
 * first initialized. Callers index it with a mode's ordinal, so the table gives each listed mode
 * its own small number.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.pf.ymk.model.BeautyMode;

public final class BeautyModeSwitchMap {

    /*
     * Maps each BeautyMode ordinal to its case number; modes not listed stay 0.
     */
    public static final int[] BEAUTY_MODE_INDEX = new int[BeautyMode.values().length];

    static {
        // The array is sized from BeautyMode.values(), so any enum constant's ordinal is a valid
        // index. Keep the numbers distinct so that no two modes share a case.
        BEAUTY_MODE_INDEX[BeautyMode.BLUSH.ordinal()] = 1;
        BEAUTY_MODE_INDEX[BeautyMode.SKIN_TONER.ordinal()] = 2;
        BEAUTY_MODE_INDEX[BeautyMode.EYE_LINES.ordinal()] = 3;
        BEAUTY_MODE_INDEX[BeautyMode.EYE_LASHES.ordinal()] = 4;
        BEAUTY_MODE_INDEX[BeautyMode.EYE_BROW.ordinal()] = 5;
        BEAUTY_MODE_INDEX[BeautyMode.LIP_STICK.ordinal()] = 6;
        BEAUTY_MODE_INDEX[BeautyMode.HAIR_DYE.ordinal()] = 7;
        BEAUTY_MODE_INDEX[BeautyMode.WIG.ordinal()] = 8;
        BEAUTY_MODE_INDEX[BeautyMode.EYE_WEAR.ordinal()] = 9;
        BEAUTY_MODE_INDEX[BeautyMode.HAIR_BAND.ordinal()] = 10;
        BEAUTY_MODE_INDEX[BeautyMode.NECKLACE.ordinal()] = 11;
        BEAUTY_MODE_INDEX[BeautyMode.EARRINGS.ordinal()] = 12;
        BEAUTY_MODE_INDEX[BeautyMode.HAT.ordinal()] = 13;
        BEAUTY_MODE_INDEX[BeautyMode.FACE_CONTOUR.ordinal()] = 14;
        BEAUTY_MODE_INDEX[BeautyMode.EYE_SHADOW.ordinal()] = 15;
        BEAUTY_MODE_INDEX[BeautyMode.EYE_CONTACT.ordinal()] = 16;
    }
}
