// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the colour strength of an effect, set as one value.
package com.torletro.youcammakeup.jniproxy;

public class ColorParams extends NativeColorParams {

    public ColorParams() {
    }

    public void setValue(int value) {
        setAlpha(value);
    }

    public int getValue() {
        return getAlpha();
    }
}
