package com.pf.common.gl;

import android.opengl.GLES20;

/**
 * The GL blend setting before a change, so that a draw can change it and then put it back.
 */
public final class BlendState {

    private final boolean wasEnabled;
    private final int srcRgb;
    private final int dstRgb;
    private final int srcAlpha;
    private final int dstAlpha;

    private BlendState() {
        wasEnabled = GLES20.glIsEnabled(GLES20.GL_BLEND);
        srcRgb = get(GLES20.GL_BLEND_SRC_RGB);
        dstRgb = get(GLES20.GL_BLEND_DST_RGB);
        srcAlpha = get(GLES20.GL_BLEND_SRC_ALPHA);
        dstAlpha = get(GLES20.GL_BLEND_DST_ALPHA);
    }

    private static int get(int name) {
        int[] value = new int[1];
        GLES20.glGetIntegerv(name, value, 0);
        return value[0];
    }

    /**
     * Switches blending on or off with the given factors.
     *
     * @return the state before, for {@link #restore()}
     */
    public static BlendState enable(boolean enable, int srcFactor, int dstFactor) {
        BlendState before = new BlendState();
        if (enable) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(srcFactor, dstFactor);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        return before;
    }

    public void restore() {
        GLES20.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        if (wasEnabled) {
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
