/*
 * Drives a barcode scan over the default back camera: start() opens the camera, and the preview
 * begins once both the camera and the view's surface exist, whichever comes second. Preview frames
 * pass two gates: decoding keeps at most one frame in the decoder, and scanned stops reading once
 * a code is found until the next start(). Decode results come back through the main-thread
 * handler, which also makes the listener calls. stop() releases the camera and reports it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rashi.face.beauty.makeup.camera.onetapmakeovercamera.scanner.barcode.decoder.BarcodeDecoder;

/**
 * The barcode camera's view: shows the back camera's preview and hands each preview frame to the
 * decoder, one at a time, off the main thread. The first code read after start() is told to the
 * listener on the main thread; later frames are not read until the next start(). The HUD is a
 * framing rectangle over the preview.
 */
public class ScannerViewCamera extends FrameLayout implements SurfaceHolder.Callback {

    public interface ScannerEventListener {
        void onScannerStarted(ScannerViewCamera scannerView);

        void onScannerStopped(ScannerViewCamera scannerView);

        void onScannerError(Throwable e);

        void onCodeScanned(String data);
    }

    private final SurfaceView preview;
    private final View hud;
    /**
     * Decode results are posted through this, so the flags and the listener are only touched from
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** One decoding thread for all scanner views (one is shown at a time). */
    private static final ExecutorService DECODE_THREAD = Executors.newSingleThreadExecutor();

    private ScannerEventListener listener;
    private BarcodeDecoder decoder;
    private Camera camera;
    /**
     * Together with camera != null, this lets start() and surfaceCreated() each start the preview
     * only when the other has already happened.
     */
    private boolean surfaceReady;
    /**
     * True while a frame is with the decoder; new frames are dropped until its result is back.
     */
    private boolean decoding;
    /**
     * Set by the first code read; cleared only by start().
     */
    private boolean scanned;

    public ScannerViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(4, Color.WHITE);
        hud = new View(context);
        hud.setBackground(frame);
        // The frame is 240 dp wide and half as tall, so at density 2 it is 480 by 240 pixels.
        int side = (int) (240 * context.getResources().getDisplayMetrics().density);
        addView(hud, new LayoutParams(side, side / 2, Gravity.CENTER));
    }

    public void setHudVisible(boolean visible) {
        hud.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setScannerViewEventListener(ScannerEventListener listener) {
        this.listener = listener;
    }

    public void setDecoder(BarcodeDecoder decoder) {
        this.decoder = decoder;
    }

    /** Opens the back camera; the preview starts as soon as the view's surface is there. */
    public void start() {
        // Clearing this lets a repeated start() read a new code even while the camera stays open.
        scanned = false;
        if (camera == null) {
            camera = Camera.open();
            // Camera.open() returns null when the device has no back-facing camera.
            if (camera == null) {
                throw new IllegalStateException("no back camera");
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this::onPreviewFrame);
        }
        if (surfaceReady) {
            startPreview();
        }
    }

    public void stop() {
        if (camera != null) {
            // The callback is removed first, so no further frame reaches onPreviewFrame for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Null lets start() open the camera again and makes a decode still running be ignored
            // when its result arrives.
            camera = null;
            if (listener != null) {
                listener.onScannerStopped(this);
            }
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            if (listener != null) {
                listener.onScannerStarted(this);
            }
        } catch (IOException | RuntimeException e) {
            if (listener != null) {
                listener.onScannerError(e);
            }
        }
    }

    private void onPreviewFrame(byte[] data, Camera cam) {
        if (decoder == null || decoding || scanned || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Capturing the decoder and size now keeps this frame's job fixed even if setDecoder() is
        // called while it runs.
        final BarcodeDecoder frameDecoder = decoder;
        final int width = size.width;
        final int height = size.height;
        decoding = true;
        DECODE_THREAD.execute(() -> {
            final String text = frameDecoder.decode(data, width, height);
            mainHandler.post(() -> {
                // Cleared for every result, null included, so the next frame is taken.
                decoding = false;
                // Rechecked here because stop() or an earlier code may have come in while this
                // frame was decoding.
                if (text != null && !scanned && camera != null) {
                    scanned = true;
                    if (listener != null) {
                        listener.onCodeScanned(text);
                    }
                }
            });
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops; the camera stays open, so surfaceCreated() starts it again.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
