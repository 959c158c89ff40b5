// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// how the renderer draws eyebrows.
package com.torletro.youcammakeup.jniproxy;

public enum UIEyebrowMode {
    EYEBROW_ORIGINAL_MODE,
    EYEBROW_ART_MODE
}
