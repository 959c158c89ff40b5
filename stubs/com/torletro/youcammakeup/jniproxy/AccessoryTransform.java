// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// where an accessory is drawn: the model with its placement.
package com.torletro.youcammakeup.jniproxy;

public class AccessoryTransform extends AccessoryModel {

    public AccessoryTransform() {
    }
}
