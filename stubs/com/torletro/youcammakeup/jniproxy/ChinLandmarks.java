// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the chin point.
package com.torletro.youcammakeup.jniproxy;

public class ChinLandmarks {

    private NativePoint chin = new NativePoint();

    public ChinLandmarks() {
    }

    public ChinLandmarks(ChinLandmarks other) {
        chin = other.chin == null ? null : new NativePoint(other.chin);
    }

    public NativePoint getChin() {
        return chin;
    }

    public void setChin(NativePoint value) {
        chin = value;
    }

    /** The chin point. */
    public NativePoint getCenter() {
        return chin;
    }
}
