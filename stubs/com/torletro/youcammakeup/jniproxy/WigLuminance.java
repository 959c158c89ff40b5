// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the luminance the engine picks for a wig, handed on as its blend setting.
package com.torletro.youcammakeup.jniproxy;

public class WigLuminance extends NativeBlendParams {

    public WigLuminance() {
    }

    private float luminance;

    public float getLuminance() {
        return luminance;
    }

    public void setLuminance(float luminance) {
        this.luminance = luminance;
    }
}
