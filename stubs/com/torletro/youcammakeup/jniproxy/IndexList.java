// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a list of indexes handed to the engine (the app's name for NativeIndexList).
package com.torletro.youcammakeup.jniproxy;

public class IndexList extends NativeIndexList {

    public IndexList() {
    }
}
