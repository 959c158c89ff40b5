// Stand-in for the device's EGL (the GPU), on the test class path ahead of the framework's copy:
// Robolectric loads javax.microedition.khronos.egl outside its sandbox, so the framework's EGLImpl,
// whose calls are native, cannot even be initialized on the JVM. This one has no display: every
// call fails the way EGL fails without a GPU (false, EGL_NO_* handles, EGL_NOT_INITIALIZED).
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * No state is kept, so every answer is fixed and does not depend on call order: a caller that
 * starts with eglGetDisplay gets EGL_NO_DISPLAY, its eglInitialize then returns false, and
 * eglGetError reports EGL_NOT_INITIALIZED however often it is read. The synchronized getters guard
 * no field here.
 */
public class EGLImpl implements EGL10 {
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) { return false; }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
    /**
     * Only the two teardown calls, this one and eglTerminate, report success, so cleanup run after
     * a failed setup does not add a failure of its own.
     */
    public boolean eglReleaseThread() { return true; }
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) { return false; }
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) { return false; }
    /**
     * A constant, so the code stays EGL_NOT_INITIALIZED after any call, including the ones that
     * returned true.
     */
    public int eglGetError() { return EGL10.EGL_NOT_INITIALIZED; }
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return false; }
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
    /**
     * Null rather than an empty string, for any name, so a caller reading vendor or extension
     * strings has to handle a missing value.
     */
    public String eglQueryString(EGLDisplay display, int name) { return null; }
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglTerminate(EGLDisplay display) { return true; }
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return false; }
    public boolean eglWaitGL() { return false; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
    /**
     * Zero for any display, which agrees with eglInitialize never succeeding.
     */
    public static int getInitCount(EGLDisplay display) { return 0; }
    /**
     * Create calls return the EGL10 no-handle constants rather than null, so a caller that
     * compares against EGL_NO_CONTEXT or EGL_NO_SURFACE sees the failure, while a null check would
     * not.
     */
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribs) { return EGL10.EGL_NO_CONTEXT; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) { return EGL10.EGL_NO_SURFACE; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) { return EGL10.EGL_NO_SURFACE; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) { return EGL10.EGL_NO_SURFACE; }
    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) { return EGL10.EGL_NO_DISPLAY; }
    public synchronized EGLContext eglGetCurrentContext() { return EGL10.EGL_NO_CONTEXT; }
    public synchronized EGLDisplay eglGetCurrentDisplay() { return EGL10.EGL_NO_DISPLAY; }
    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) { return EGL10.EGL_NO_SURFACE; }
}
