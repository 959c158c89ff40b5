// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the size of the image the engine applied last, kept to render the next pass the same way.
package com.torletro.youcammakeup.jniproxy;

public class ImageParams {

    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void copyTo(ImageParams out) {
        out.setSize(width, height);
    }
}
