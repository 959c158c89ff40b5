// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the face rectangles the engine found.
package com.torletro.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

public class FaceRectList {

    private final List<FaceRect> values = new ArrayList<>();

    public FaceRectList() {
    }

    public FaceRectList(FaceRectList other) {
        values.addAll(other.values);
    }

    public long size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public FaceRect get(int i) {
        return values.get(i);
    }

    public void add(FaceRect value) {
        values.add(value);
    }

    public void clear() {
        values.clear();
    }
}
