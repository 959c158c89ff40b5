package com.pf.common.gl;

import android.opengl.GLES20;
import android.opengl.GLU;

import com.pf.common.utility.Log;

/**
 * OpenGL ES checks.
 */
public final class GlUtils {

    private GlUtils() {
    }

    /**
     * Logs every error the GL has recorded since the last check, under the tag.
     *
     * @return whether there was none
     */
    public static boolean checkGlError(String tag) {
        boolean clean = true;
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(tag, "GL error 0x" + Integer.toHexString(error) + ": " + GLU.gluErrorString(error));
            clean = false;
        }
        return clean;
    }
}
