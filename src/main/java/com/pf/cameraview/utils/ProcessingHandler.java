package com.pf.cameraview.utils;

import android.os.Handler;
import android.os.Message;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * Handles request in processing thread when processing frame.
 */
public class ProcessingHandler extends Handler {

    /**
     * Create a thread level handler to process frame, and deliver result to given handler.
     * @param resultHandler The handler which receives the result.
     * @param processor Processor which does process task.
     */
    ProcessingHandler(Handler resultHandler, FrameProcessor processor) {
        // Handler's no-argument constructor binds to the constructing thread's looper, so this
        // must be created after Looper.prepare on that thread.
        this.resultHandler = resultHandler;
        this.processor = processor;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!enabled)
            return;

        // arg1 is the frame width and arg2 its height; a quit ends the thread's loop.
        if (msg.what == R.id.camview_core_msg_livedataprocess_request) {
            byte[] frame = (byte[]) msg.obj;
            processFrame(frame, msg.arg1, msg.arg2);
        } else if (msg.what == R.id.camview_core_msg_livedataprocess_quit) {
            enabled = false;
            getLooper().quit();
        }
    }

    private void processFrame(final byte[] data, final int width, final int height) {
        try {
            // Drops any undelivered earlier result, so the receiver only sees the newest one.
            resultHandler.removeMessages(R.id.camview_core_msg_livedataprocess_ok);

            // A throwing processor is swallowed, so that frame yields no result and the loop keeps
            // running.
            Object result = processor.process(data, width, height);
            Message.obtain(resultHandler, R.id.camview_core_msg_livedataprocess_ok, result)
                    .sendToTarget();
        } catch (Throwable exception) {
        }
    }

    private boolean enabled = true;
    private Handler resultHandler;
    private FrameProcessor processor;
}
