// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the colour adjustments of an effect.
package com.torletro.youcammakeup.jniproxy;

public class NativeColorParams {

    private int hue;
    private int saturation;
    private int brightness;
    private int alpha;

    public NativeColorParams() {
    }

    public NativeColorParams(NativeColorParams other) {
        hue = other.hue;
        saturation = other.saturation;
        brightness = other.brightness;
        alpha = other.alpha;
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int value) {
        hue = value;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int value) {
        saturation = value;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int value) {
        brightness = value;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int value) {
        alpha = value;
    }
}
