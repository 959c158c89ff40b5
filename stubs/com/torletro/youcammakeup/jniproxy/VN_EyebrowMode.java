// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// how eyebrows are drawn.
package com.torletro.youcammakeup.jniproxy;

public enum VN_EyebrowMode {
    EYEBROW_ORIGINAL_MODE,
    EYEBROW_ART_MODE;

    /** The constant at the engine's value (its ordinal). */
    public static VN_EyebrowMode swigToEnum(int value) {
        VN_EyebrowMode[] all = values();
        if (value >= 0 && value < all.length) {
            return all[value];
        }
        throw new IllegalArgumentException("No enum " + VN_EyebrowMode.class + " with value " + value);
    }

    public int swigValue() {
        return ordinal();
    }
}
