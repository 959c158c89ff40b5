// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a colour as red, green and blue (0..255).
package com.torletro.youcammakeup.jniproxy;

public class RgbColor {

    private int red;
    private int green;
    private int blue;

    public RgbColor() {
    }

    public RgbColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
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

    public void setRed(int red) {
        this.red = red;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }
}
