// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the pixel layouts an ImageBuffer can hold.
package com.torletro.youcammakeup.jniproxy;

public enum PixelFormat {
    Format8bppGray(1),
    Format24bppRGB(3),
    Format32bppRGBA(4),
    Format32bppBGRA(4);

    private final int bytesPerPixel;

    PixelFormat(int bytesPerPixel) {
        this.bytesPerPixel = bytesPerPixel;
    }

    public int getBytesPerPixel() {
        return bytesPerPixel;
    }
}
