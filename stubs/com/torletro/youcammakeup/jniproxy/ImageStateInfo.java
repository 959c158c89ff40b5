// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the size and pixel format stored at the head of an image state file.
package com.torletro.youcammakeup.jniproxy;

public class ImageStateInfo {

    public long width;
    public long height;
    public PixelFormat format = PixelFormat.Format32bppRGBA;

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public PixelFormat getFormat() {
        return format;
    }
}
