// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// an image buffer the engine owns.
package com.torletro.youcammakeup.jniproxy;

public class NativeImageBuffer extends ImageBuffer {

    public NativeImageBuffer() {
    }

    public NativeImageBuffer(PixelFormat format) {
        super(format);
    }
}
