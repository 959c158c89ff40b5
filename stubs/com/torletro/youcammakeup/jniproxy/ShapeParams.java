// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the reshape parameters of a face: the face width it is reshaped to, in pixels.
package com.torletro.youcammakeup.jniproxy;

public class ShapeParams {

    private float faceWidth;

    public float getFaceWidth() {
        return faceWidth;
    }

    public void setFaceWidth(float value) {
        faceWidth = value;
    }
}
