// Stand-in for the WebRTC library (a video engine and renderer that no registry serves): only the
// members the app calls; it renders and encodes nothing.
package org.webrtc;

import android.view.Surface;

public class EglBase14 implements EglBase {

    public static class Context implements EglBase.Context {
        private final android.opengl.EGLContext eglContext;

        public Context(android.opengl.EGLContext eglContext) {
            this.eglContext = eglContext;
        }
    }

    private final Context context;
    private Surface surface;

    public EglBase14(Context sharedContext, int[] configAttributes) {
        this.context = sharedContext != null ? sharedContext : new Context(null);
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void createSurface(Surface surface) {
        this.surface = surface;
    }

    public boolean hasSurface() {
        return surface != null;
    }

    public void makeCurrent() {
    }

    public void swapBuffers(long presentationTimeNs) {
    }

    public void release() {
        surface = null;
    }
}
