// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a face rectangle in image pixels (the app's name for NativeFaceRect).
package com.torletro.youcammakeup.jniproxy;

public class FaceRect extends NativeFaceRect {

    public FaceRect() {
    }

    public FaceRect(NativeFaceRect other) {
        super(other);
    }
}
