package com.pf.cameraview.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import java.util.concurrent.CountDownLatch;

/**
 * A thread which does frame processing, and uses loop to process frames.
 */
public class FrameProcessorThread extends Thread {

    /**
     * Create thread to process frames.
     * @param resultHandler Handler receiving delivered result.
     * @param processor Processor which does the job.<br/>
     *                  <b>WARNING:</b> {@link FrameProcessor#process(byte[], int, int)} is supposed run in background, but it reuses the same
     *                  thread here, do not interrupt it by stalling too long, may cause sync issue between this thread and
     *                  {@link #getHandler()}.
     */
    public FrameProcessorThread(Handler resultHandler, FrameProcessor processor) {
        this.resultHandler = resultHandler;
        this.processor = processor;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new ProcessingHandler(resultHandler, processor);
        // Counted down only after the handler exists, so getHandler never returns before creation
        // unless interrupted.
        ready.countDown();
        Looper.loop();
    }

    public void quit() {
        Message msg = Message.obtain(getHandler(), R.id.camview_core_msg_livedataprocess_quit);
        if (null != msg)
            msg.sendToTarget();
    }

    Handler getHandler() {
        try {
            // Blocks until run has started; if the thread is never started, this waits forever. An
            // interrupt returns whatever handler is set, possibly null.
            ready.await();
        } catch (InterruptedException e) {
        }

        return handler;
    }

    public void enqueueFrame(final byte[] frame, final int width, final int height) {
        // Replaces any frame still waiting, so at most one frame is queued. The array itself is
        // sent as the message's obj.
        getHandler().removeMessages(R.id.camview_core_msg_livedataprocess_request);
        Message msg = Message.obtain(getHandler(), R.id.camview_core_msg_livedataprocess_request, width, height, frame);
        if (null != msg)
            msg.sendToTarget();
    }

    private Handler resultHandler;
    private FrameProcessor processor;
    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;
}
