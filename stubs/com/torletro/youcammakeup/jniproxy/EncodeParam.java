// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// how the image coder writes a file: JPEG quality and orientation.
package com.torletro.youcammakeup.jniproxy;

public class EncodeParam {

    private final int quality;
    private final UIImageOrientation orientation;
    private UIImageFormat format = UIImageFormat.FORMAT_JPEG;

    public EncodeParam(int quality, UIImageOrientation orientation) {
        this.quality = quality;
        this.orientation = orientation;
    }

    public int getQuality() {
        return quality;
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }

    public UIImageFormat getFormat() {
        return format;
    }

    public void setFormat(UIImageFormat format) {
        this.format = format;
    }
}
