// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a list of colours handed to the engine.
package com.torletro.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

public class RgbColorList {

    private final List<RgbColor> values = new ArrayList<>();

    public long size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public RgbColor get(int i) {
        return values.get(i);
    }

    public void add(RgbColor value) {
        values.add(value);
    }

    public void clear() {
        values.clear();
    }
}
