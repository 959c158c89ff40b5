// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the bounding box of an iris.
package com.torletro.youcammakeup.jniproxy;

public class IrisBound {

    private FacePoint topLeft = new FacePoint();
    private FacePoint bottomRight = new FacePoint();

    public IrisBound() {
    }

    public IrisBound(IrisBound other) {
        topLeft = other.topLeft == null ? null : new FacePoint(other.topLeft);
        bottomRight = other.bottomRight == null ? null : new FacePoint(other.bottomRight);
    }

    public FacePoint getTopLeft() {
        return topLeft;
    }

    public void setTopLeft(FacePoint value) {
        topLeft = value;
    }

    public FacePoint getBottomRight() {
        return bottomRight;
    }

    public void setBottomRight(FacePoint value) {
        bottomRight = value;
    }
}
