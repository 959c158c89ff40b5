// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the outline points of a face shape.
package com.torletro.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

public class NativeShape {

    private final List<FacePoint> points = new ArrayList<>();

    public NativeShape() {
    }

    public NativeShape(NativeShape other) {
        for (FacePoint p : other.points) {
            points.add(p == null ? null : new FacePoint(p));
        }
    }

    public long size() {
        return points.size();
    }

    public FacePoint get(int i) {
        return points.get(i);
    }

    public void add(FacePoint point) {
        points.add(point);
    }

    protected void set(int i, FacePoint point) {
        points.set(i, point);
    }
}
