// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the feature points of one face in an image.
package com.torletro.youcammakeup.jniproxy;

public class VenusImage extends VenusImageData {

    public VenusImage() {
    }
}
