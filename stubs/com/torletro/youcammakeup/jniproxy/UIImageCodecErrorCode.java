// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the outcomes of the engine's image coder.
package com.torletro.youcammakeup.jniproxy;

public enum UIImageCodecErrorCode {
    UIIMGCODEC_NOERROR,
    UIIMGCODEC_FILE_NOT_FOUND,
    UIIMGCODEC_DISK_FULL,
    UIIMGCODEC_UNSUPPORTED_FORMAT,
    UIIMGCODEC_DECODE_ERROR,
    UIIMGCODEC_ENCODE_ERROR;

    /** The constant at the engine's value (its ordinal). */
    public static UIImageCodecErrorCode swigToEnum(int value) {
        UIImageCodecErrorCode[] all = values();
        if (value >= 0 && value < all.length) {
            return all[value];
        }
        throw new IllegalArgumentException("No enum " + UIImageCodecErrorCode.class + " with value " + value);
    }

    public int swigValue() {
        return ordinal();
    }
}
