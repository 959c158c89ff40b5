// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the file formats of the engine's image coder.
package com.torletro.youcammakeup.jniproxy;

public enum UIImageFormat {
    FORMAT_UNKNOWN,
    FORMAT_JPEG,
    FORMAT_PNG;

    /** The constant at the engine's value (its ordinal). */
    public static UIImageFormat swigToEnum(int value) {
        UIImageFormat[] all = values();
        if (value >= 0 && value < all.length) {
            return all[value];
        }
        throw new IllegalArgumentException("No enum " + UIImageFormat.class + " with value " + value);
    }

    public int swigValue() {
        return ordinal();
    }
}
