// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a lip colour as red, green, blue and its intensity.
package com.torletro.youcammakeup.jniproxy;

public class LipColorProfile {

    private final int red;
    private final int green;
    private final int blue;
    private final int intensity;

    public LipColorProfile(int red, int green, int blue, int intensity) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.intensity = intensity;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getIntensity() {
        return intensity;
    }
}
