// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the centre of the mouth.
package com.torletro.youcammakeup.jniproxy;

public class MouthShape {

    private FacePoint center = new FacePoint();

    public MouthShape() {
    }

    public MouthShape(MouthShape other) {
        center = other.center == null ? null : new FacePoint(other.center);
    }

    public FacePoint getCenter() {
        return center;
    }

    public void setCenter(FacePoint value) {
        center = value;
    }
}
