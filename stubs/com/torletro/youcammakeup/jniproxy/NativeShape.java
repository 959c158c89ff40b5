// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the outline points of a face shape.
package com.torletro.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

public class NativeShape {

    private final List<NativePoint> points = new ArrayList<>();

    public NativeShape() {
    }

    public NativeShape(NativeShape other) {
        for (NativePoint p : other.points) {
            points.add(new NativePoint(p));
        }
    }

    public long size() {
        return points.size();
    }

    public NativePoint get(int i) {
        return points.get(i);
    }

    public void add(NativePoint point) {
        points.add(point);
    }
}
