// Stand-in for the device's EGL context handle (see EGLImpl here): the framework's copy makes a
// GLImpl, whose calls are native, with each handle, even EGL10.EGL_NO_CONTEXT; without a GPU
// there is no GL to hand out.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && mEGLContext == ((EGLContextImpl) o).mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
