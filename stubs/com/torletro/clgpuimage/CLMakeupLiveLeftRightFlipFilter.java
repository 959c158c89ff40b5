// Stand-in for the GPU filter library's left-right flip filter (the renderer is not rebuilt): it
// keeps the flip mode and passes the frame on unchanged.
package com.torletro.clgpuimage;

public class CLMakeupLiveLeftRightFlipFilter extends BaseGLFilter {
    public enum FLIP_MODE {
        FOR_PORTRAIT_ORIENTATION, FOR_LANDSCAPE_ORIENTATION
    }

    private FLIP_MODE flipMode = FLIP_MODE.FOR_PORTRAIT_ORIENTATION;

    public void setFlipMode(FLIP_MODE flipMode) {
        this.flipMode = flipMode;
    }

    public FLIP_MODE getFlipMode() {
        return flipMode;
    }
}
