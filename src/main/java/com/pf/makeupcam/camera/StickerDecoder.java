/*
 * Decodes a sticker image or animation through an EngineBridge and pushes its frames to the host's
 * renderer at the pace the decoder reports. Factory takes the path, event-once flag and
 * face-distortion presence from a sticker template, then builds either an AsyncDecoder, whose
 * render passes the item index, or an ImageDecoder, which draws by layer only. After construction
 * the owner calls advanceFrame repeatedly, reset to restart timing, and release when done.
 */
package com.pf.makeupcam.camera;

import com.pf.common.utility.Log;
import com.pf.ymk.bridge.EngineBridge;
import com.pf.ymk.engine.ValueHolder;
import com.pf.ymk.template.FunStickerTemplate;

import java.nio.Buffer;
import java.nio.ByteBuffer;

abstract class StickerDecoder {

    final FilterEngine host;
    final FaceDistortionHelper callback;

    final int engineId;
    final int layer;
    final int index;

    final int width;
    final int height;
    final ByteBuffer buffer;

    private final EngineBridge decoder;
    private final boolean notifyEnabled;

    private long startTimeMillis;

    /**
     * The constructor calls release, then applyEffect, which fills width and height; on failure
     * both stay 0 and the frame buffer is empty.
     */
    private StickerDecoder(Factory factory) {
        this.host = factory.host;
        this.callback = factory.callback;
        this.engineId = factory.engineId;
        this.layer = factory.layer;
        this.index = factory.index;

        this.decoder = EngineBridge.EngineBridgeBase.create(factory.host.context);
        // Enable and disable notices go out only for templates that have a face distortion.
        this.notifyEnabled = factory.hasMask;

        ValueHolder w = new ValueHolder();
        ValueHolder h = new ValueHolder();
        this.release();
        if (this.decoder.applyEffect(engineId, factory.path, factory.animated, w, h)) {
            this.width = w.value;
            this.height = h.value;
        } else {
            Log.d("DecodeInfo", "Call asyncDecode() failed!!! stickerPath=" + factory.path);
            this.width = 0;
            this.height = 0;
        }

        // Four bytes per pixel: a 200x100 sticker gets an 80000-byte direct buffer.
        this.buffer = ByteBuffer.allocateDirect(this.width * this.height * 4);

    }

    void advanceFrame(boolean status) {
        if (!status) {
            notifyFailed();
            return;
        }

        long current = System.currentTimeMillis();
        // A zero start time means timing has not begun, so the first call, and the first after
        // reset, shows a frame right away.
        if (startTimeMillis <= 0) {
            startTimeMillis = current;
        }

        // The next frame is not due yet.
        if (current < startTimeMillis) {
            return;
        }

        // read the next frame and its delay.
        ValueHolder delayHolder = new ValueHolder();
        // processFrame fills buffer and delayHolder; rewind moves the position back to 0 so render
        // reads the frame from its start.
        if (decoder.processFrame(engineId, buffer, width, height, delayHolder)) {
            ((Buffer) buffer).rewind();

            // Drawing and the enable notice run together under host.lock.
            synchronized (this.host.lock) {
                render();
                notifyShown();
            }

            startTimeMillis += delayHolder.value;
            // The schedule never lags more than 500 ms behind: start 1000, delay 40 and current
            // 2000 give 1040, which is clamped to 1500, limiting how many frames are shown back to
            // back to catch up after a stall.
            if (startTimeMillis < current - 500L) {
                startTimeMillis = current - 500L;
            }
        } else {
            Log.d("DecodeInfo", "Call getNextImage() failed!!!");
            notifyFailed();
        }
    }

    private void notifyShown() {
        if (notifyEnabled) {
            callback.enableItem(index);
        }
    }

    private void notifyFailed() {
        if (notifyEnabled) {
            callback.disableItem(index);
        }
    }

    void reset() {
        decoder.isSupported(engineId);
        startTimeMillis = 0;
    }

    void release() {
        decoder.isEnabled(engineId);
    }

    abstract void render();

    static final class Factory {
        private final FilterEngine host;
        private final FaceDistortionHelper callback;

        private final int engineId;
        private final int layer;
        private final int index;

        private final String path;
        private final boolean animated;
        private final boolean hasMask;

        Factory(FilterEngine host, FaceDistortionHelper callback,
                FunStickerTemplate.BaseSticker template, String bundleDir,
                int engineId, int layer, int index) {
            this.host = host;
            this.callback = callback;
            this.engineId = engineId;
            this.layer = layer;
            this.index = index;

            this.path = template.prefixWithFileName(bundleDir);
            this.animated = template.isEventOnce();
            this.hasMask = template.getFaceDistortion() != null;
        }

        StickerDecoder createAsync() {
            return new AsyncDecoder(this);
        }

        StickerDecoder createSync() {
            return new ImageDecoder(this);
        }
    }

    static final class AsyncDecoder extends StickerDecoder {

        private AsyncDecoder(Factory factory) {
            super(factory);
        }

        @Override
        void render() {
            this.host.renderer.draw(buffer, width, height, layer, index);
        }
    }

    static final class ImageDecoder extends StickerDecoder {

        private ImageDecoder(Factory factory) {
            super(factory);
        }

        @Override
        void render() {
            this.host.renderer.draw(buffer, width, height, this.layer);
        }
    }
}
