// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a list of strings handed to and from the engine.
package com.torletro.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

public class StringVector {

    private final List<String> values = new ArrayList<>();

    public StringVector() {
    }

    public long size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public String get(int i) {
        return values.get(i);
    }

    public void set(int i, String value) {
        values.set(i, value);
    }

    public void add(String value) {
        values.add(value);
    }

    public void clear() {
        values.clear();
    }
}
