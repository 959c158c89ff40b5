// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the blend strength of an effect, set as one value.
package com.torletro.youcammakeup.jniproxy;

public class BlendParams extends NativeBlendParams {

    public BlendParams() {
    }

    public void setValue(int value) {
        setIntensity(value);
    }

    public int getValue() {
        return getIntensity();
    }
}
