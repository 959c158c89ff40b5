// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// how an effect is blended into the image.
package com.torletro.youcammakeup.jniproxy;

public class NativeBlendParams {

    private int intensity;
    private int mode;

    public NativeBlendParams() {
    }

    public NativeBlendParams(NativeBlendParams other) {
        intensity = other.intensity;
        mode = other.mode;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int value) {
        intensity = value;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        mode = value;
    }
}
