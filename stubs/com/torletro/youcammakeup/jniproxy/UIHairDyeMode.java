// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the hair dye modes of the engine.
package com.torletro.youcammakeup.jniproxy;

public enum UIHairDyeMode {
    HAIR_DYE_NORMAL_MODE,
    HAIR_DYE_SALON_MODE;

    /** The constant at the engine's value (its ordinal). */
    public static UIHairDyeMode swigToEnum(int value) {
        UIHairDyeMode[] all = values();
        if (value >= 0 && value < all.length) {
            return all[value];
        }
        throw new IllegalArgumentException("No enum " + UIHairDyeMode.class + " with value " + value);
    }

    public int swigValue() {
        return ordinal();
    }
}
