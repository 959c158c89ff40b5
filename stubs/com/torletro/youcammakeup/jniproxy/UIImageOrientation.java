// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the orientations of an image, as the engine counts them.
package com.torletro.youcammakeup.jniproxy;

public enum UIImageOrientation {
    ImageUnknownOrientation,
    ImageRotate0,
    ImageRotate90,
    ImageRotate180,
    ImageRotate270,
    ImageFlipHorizontal,
    ImageFlipVertical,
    ImageRotate90AndFlipHorizontal,
    ImageRotate270AndFlipHorizontal;

    /** The constant at the engine's value (its ordinal). */
    public static UIImageOrientation swigToEnum(int value) {
        UIImageOrientation[] all = values();
        if (value >= 0 && value < all.length) {
            return all[value];
        }
        throw new IllegalArgumentException("No enum " + UIImageOrientation.class + " with value " + value);
    }

    public int swigValue() {
        return ordinal();
    }
}
