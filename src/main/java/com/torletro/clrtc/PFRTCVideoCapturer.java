package com.torletro.clrtc;

import android.support.annotation.Keep;

public class PFRTCVideoCapturer {
    static {
        // Both libraries load once, when the class is first initialized; none of the native
        // methods below can be called before this.
        System.loadLibrary("jingle_peerconnection_so");
        System.loadLibrary("DO");
    }

    @Keep
    public interface CapturerObserver {
        /**
         * Notify if the capturer have been started successfully or not.
         */
        boolean startCapture(int width, int height, int framesPerSecond, int isFrontFacing, int hasFlash, int cameraOrientation);

        /**
         * Notify that the capturer has been stopped.
         */
        boolean stopCapture();

        /**
         * Change the capture format of this capturer.
         *
         * @return true if change applied, false if rejected.
         */
        boolean changePrefer(int width, int height, int fps);

        /**
         * @return true if applies rotation mode, else false.
         */
        boolean applyRotation();

        /**
         * @return true if under screencast mode, else false.
         */
        boolean isScreencast();

        /**
         * Add a video sink.
         */
        void addSink(long ctx, boolean videoEnabled, boolean needH265, boolean canon264, int wowzaEncryption, boolean alwaysUseDefault, int reserved);

        /**
         * Remove a video sink.
         */
        void removeSink(long ctx);
    }

    public static native boolean nativeAddSupportedCaptureFormat(long nativeVideoCapturer, int width, int height, int fps, int videoFormat);

    public static native void nativeOnTextureFrameCaptured(long nativeVideoCapturer, int oesTextureId, int width, int height, float[] transformMatrix, int rotation, long timestamp);

    /**
     * The returned long is a native handle, not a Java object; release it with
     * freeWrappedVideoCapturer.
     */
    public static native long nativeWrapVideoCapturer(CapturerObserver observer);

    public static native void freeWrappedVideoCapturer(long pointer);
}
