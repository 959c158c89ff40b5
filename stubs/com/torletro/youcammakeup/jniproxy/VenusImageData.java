// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the feature points of one face as an image state stores them.
package com.torletro.youcammakeup.jniproxy;

public class VenusImageData extends FeaturePoints {

    public VenusImageData() {
    }

    public VenusImageData(FeaturePoints other) {
        super(other);
    }
}
