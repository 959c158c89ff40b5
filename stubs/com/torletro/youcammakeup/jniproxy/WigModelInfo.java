// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the model of a wig.
package com.torletro.youcammakeup.jniproxy;

public class WigModelInfo extends AccessoryModel {

    public WigModelInfo() {
    }
}
