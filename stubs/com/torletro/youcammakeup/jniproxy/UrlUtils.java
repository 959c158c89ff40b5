// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the handle of a lipstick setting held by the engine.
package com.torletro.youcammakeup.jniproxy;

public class UrlUtils {


    public UrlUtils() {
    }
}
