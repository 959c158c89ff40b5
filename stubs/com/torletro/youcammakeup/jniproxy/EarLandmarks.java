// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// two points of an ear.
package com.torletro.youcammakeup.jniproxy;

public class EarLandmarks {

    private NativePoint top = new NativePoint();
    private NativePoint bottom = new NativePoint();

    public EarLandmarks() {
    }

    public EarLandmarks(EarLandmarks other) {
        top = other.top == null ? null : new NativePoint(other.top);
        bottom = other.bottom == null ? null : new NativePoint(other.bottom);
    }

    public NativePoint getTop() {
        return top;
    }

    public void setTop(NativePoint value) {
        top = value;
    }

    public NativePoint getBottom() {
        return bottom;
    }

    public void setBottom(NativePoint value) {
        bottom = value;
    }
}
