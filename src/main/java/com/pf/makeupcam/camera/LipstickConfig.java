/*
 * Immutable holder pairing a lipstick style and an intensity with a UrlUtils native handle. All
 * three are set once in the constructor and returned unchanged by the getters; the constructor
 * does no null or range checks.
 */
package com.pf.makeupcam.camera;

import com.torletro.youcammakeup.jniproxy.UrlUtils;
import com.pf.ymk.model.YMKPrimitiveData;

public final class LipstickConfig {
    private final YMKPrimitiveData.LipstickStyle style;
    private final int intensity;
    private final UrlUtils nativeHandle;

    public LipstickConfig(final YMKPrimitiveData.LipstickStyle style,
                          final int intensity,
                          final UrlUtils nativeHandle) {
        this.style = style;
        this.intensity = intensity;
        this.nativeHandle = nativeHandle;
    }

    public YMKPrimitiveData.LipstickStyle getStyle() {
        return style;
    }

    public int getIntensity() {
        return intensity;
    }

    public UrlUtils getNativeHandle() {
        return nativeHandle;
    }
}
