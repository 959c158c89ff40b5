package com.pf.cameraview.utils;

/**
 * A callback which does some special work on processing frame.<br/>
 * {@link #process(byte[], int, int)} will be run in a background thread.
 */
public interface FrameProcessor {

    /**
     * Runs on the processing thread; its return value becomes the result message's obj.
     */
    Object process(byte[] frame, int width, int height);

    void recycle(Object result);
}
