// Stand-in for the WebRTC library (a video engine and renderer that no registry serves): only the
// members the app calls; it renders and encodes nothing.
package org.webrtc;

public class VideoRenderer {

    public static class I420Frame {
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /**
     * Handle of the native renderer; 0, as there is no native side.
     */
    long nativeVideoRenderer;

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Lets go of the renderer; with no native side there is nothing to free.
     */
    public void dispose() {
        nativeVideoRenderer = 0;
    }
}
