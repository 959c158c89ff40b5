// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the shade finder's matching modes, in the engine's order.
package com.torletro.youcammakeup.jniproxy;

public enum ShadeFinderMode {
    SHADE_FINDER_WITH_CALIBRATION,
    SHADE_FINDER_WITHOUT_CALIBRATION,
    SHADE_FINDER_WITH_CALIBRATION_V4,
    SHADE_FINDER_WITHOUT_CALIBRATION_V4;

    public int swigValue() {
        return ordinal();
    }
}
