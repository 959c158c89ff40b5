/*
 * Package-private enum naming each item category with the type string that
 * BeautyMode.valueOfMakeupItemType compares case-insensitively.
 */
package com.pf.ymk.model;

enum MakeupItemType
{
    EARRINGS("Earrings"),
    EYE_WEAR("EyeWear"),
    EYELASH("Eyelash"),
    EYELINE("Eyeline"),
    EYE_SHADOW("Eyeshadow"),
    FACE_ART("FaceArt"),
    HAIR_BAND("Hairband"),
    HAT("Hat"),
    LOOK("Look"),
    NECKLACE("Necklace"),
    WIG("Wig"),
    /**
     * BeautyMode's lookup skips UNDEFINED, so its type string is never compared.
     */
    UNDEFINED("");
    ;

    final String getType()
    {
        return type;
    }

    private final String type;

    MakeupItemType(final String type)
    {
        this.type = type;
    }
}
