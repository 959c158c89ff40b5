package com.pf.cameraview.utils;

/**
 * A listener which reacts to frame received event.<br/>
 */
public interface FrameListener {
    /**
     * Called when we able to process in background.
     */
    void onFrameReceived(byte[] data);

    /**
     * Called in UI thread when there is a reset occurred. We should clear cache at this time.
     */
    void onReset();

    /**
     * Called to deliver a processed result.
     */
    void onFrameProcessed(byte[] data);
}
