// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a 3x3 transform of a face (its motion or warp), row by row.
package com.torletro.youcammakeup.jniproxy;

public class NativeMatrix {

    private final float[] values;

    public NativeMatrix(float[] values) {
        this.values = values.clone();
    }

    public float[] getValues() {
        return values.clone();
    }
}
