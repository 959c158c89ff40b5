// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the centre and an edge point of an iris.
package com.torletro.youcammakeup.jniproxy;

public class IrisShape {

    private FacePoint center = new FacePoint();
    private FacePoint edge = new FacePoint();

    public IrisShape() {
    }

    public IrisShape(IrisShape other) {
        center = other.center == null ? null : new FacePoint(other.center);
        edge = other.edge == null ? null : new FacePoint(other.edge);
    }

    public FacePoint getCenter() {
        return center;
    }

    public void setCenter(FacePoint value) {
        center = value;
    }

    public FacePoint getEdge() {
        return edge;
    }

    public void setEdge(FacePoint value) {
        edge = value;
    }
}
