// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a list of indexes (of faces or points) handed to the engine.
package com.torletro.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

public class NativeIndexList {

    private final List<Integer> values = new ArrayList<>();

    public NativeIndexList() {
    }

    public NativeIndexList(NativeIndexList other) {
        values.addAll(other.values);
    }

    public long size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int get(int i) {
        return values.get(i);
    }

    public void set(int i, int value) {
        values.set(i, value);
    }

    public void add(int value) {
        values.add(value);
    }

    public void clear() {
        values.clear();
    }
}
