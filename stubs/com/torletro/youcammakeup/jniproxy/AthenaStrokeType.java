// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// what a brush stroke of the retouch engine does.
package com.torletro.youcammakeup.jniproxy;

public enum AthenaStrokeType {
    ADD,
    ERASE
}
