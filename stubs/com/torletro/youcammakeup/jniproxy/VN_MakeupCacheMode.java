// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the engine's cache slots, one per kind of effect.
package com.torletro.youcammakeup.jniproxy;

public enum VN_MakeupCacheMode {
    CACHE_NONE,
    BLUSH,
    FOUNDATION,
    ANTI_SHINE,
    SKIN_SMOOTH,
    SPOT_REMOVAL,
    NOSE_ENHANCEMENT,
    FACE_CONTOUR_PATTERN,
    FACE_ART,
    FACE_WIDGET,
    EYE_MAKEUP,
    EYEBAG_REMOVAL,
    RED_EYE_REMOVAL,
    EYEBROW_MAKEUP,
    EYE_CONTACTS,
    DOUBLE_EYELIDS,
    SPARKLE_EYE,
    LIPSTICK,
    WHITEN_TEETH,
    WIG,
    HAIR_DYE,
    ACCESSORY,
    COLOR_EFFECT;

    /** The constant at the engine's value (its ordinal). */
    public static VN_MakeupCacheMode swigToEnum(int value) {
        VN_MakeupCacheMode[] all = values();
        if (value >= 0 && value < all.length) {
            return all[value];
        }
        throw new IllegalArgumentException("No enum " + VN_MakeupCacheMode.class + " with value " + value);
    }

    public int swigValue() {
        return ordinal();
    }
}
