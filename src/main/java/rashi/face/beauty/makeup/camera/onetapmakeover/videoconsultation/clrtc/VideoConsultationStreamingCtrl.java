/*
 * Steps a streaming filter through a small lifecycle for the call's video encoder. advance moves
 * UNKNOWN to PREPARING to START, and PAUSE to RESUME. pauseIfRunning pauses only from START or
 * RESUME, and release disposes. Each transition logs, records the status and calls the matching
 * filter method. The filter's native capturer handle doubles as this object's handle and receives
 * a capture format at construction.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.clrtc.EncoderHandle;
import com.torletro.clrtc.PFRTCVideoCapturer;

import org.webrtc.MediaCodecPfVideoEncoder;

public final class VideoConsultationStreamingCtrl implements EncoderHandle {

    private final VideoConsultationStreamingFilter filter;

    private Status status;

    public VideoConsultationStreamingCtrl() {
        filter = new VideoConsultationStreamingFilter();

        reset();
        configureCapture();
    }

    private void configureCapture() {
        // Registers a 640x368 capture format at 30 fps on the native capturer; the last argument
        // is passed through as given.
        PFRTCVideoCapturer.nativeAddSupportedCaptureFormat(getNativeHandle(), 640, 368, 30, 17);
    }

    /**
     * Only resets the status and does not touch the filter; after a dispose, reset followed by
     * advance prepares the filter again.
     */
    public void reset() {
        status = Status.UNKNOWN;
    }

    private void start() {
        // start and prepare reject out-of-order calls, which advance already avoids; the other
        // private steps have no guard.
        if (this.status != Status.PREPARING) {
            throw new IllegalStateException("IllegalStateException:" + this.status);
        }
        DoNetworkManager.getLogger().logInfo("VideoConsultationStreamingCtrl", "startStreaming");
        this.status = Status.START;

        filter.startStreaming();
    }

    private void prepare() {
        if (this.status != Status.UNKNOWN) {
            throw new IllegalStateException("IllegalStateException:" + this.status);
        }
        DoNetworkManager.getLogger().logInfo("VideoConsultationStreamingCtrl", "prepareStreaming");
        this.status = Status.PREPARING;

        filter.prepareStreaming();
    }

    private void pause() {
        DoNetworkManager.getLogger().logInfo("VideoConsultationStreamingCtrl", "pauseStreaming");
        this.status = Status.PAUSE;

        filter.pauseStreaming();
    }

    private void resume() {
        DoNetworkManager.getLogger().logInfo("VideoConsultationStreamingCtrl", "resumeStreaming");
        this.status = Status.RESUME;

        filter.resumeStreaming();
    }

    private void dispose() {
        DoNetworkManager.getLogger().logInfo("VideoConsultationStreamingCtrl", "disposeStreaming");
        this.status = Status.DISPOSE;

        filter.stopStreaming();
    }

    @NonNull
    public VideoConsultationStreamingFilter getFilter() {
        return filter;
    }

    /**
     * The sink is the same filter object that getFilter returns, exposed as a frame listener for
     * rendered YUV frames.
     */
    @NonNull
    public FilterRenderer.FrameReadyListener<? super FilterRenderer.YuvFrame> getSink() {
        return filter;
    }

    public void setFrameListener(@Nullable VideoConsultationStreamingFilter.ErrorListener frameListener) {
        filter.setErrorListener(frameListener);
    }

    public void setEventListener(@Nullable VideoConsultationStreamingFilter.EglContextListener eventListener) {
        filter.setEglContextListener(eventListener);
    }

    @NonNull
    @Override
    public MediaCodecPfVideoEncoder getEncoder() {
        return filter.getEncoder();
    }

    /**
     * One step per call: from a fresh object, the first call prepares and the second starts. After
     * a pause, one call resumes. Running or disposed states are left unchanged, and after a
     * dispose, reset is needed to go again.
     */
    public void advance() {
        if (this.status == Status.UNKNOWN) {
            prepare();
        } else if (this.status == Status.PREPARING) {
            start();
        } else if (this.status == Status.PAUSE) {
            resume();
        } else if (this.status == Status.START || this.status == Status.RESUME) {
            //nothing
        } else if (status == Status.DISPOSE) {
            //nothing
        } else {
            throw new IllegalStateException("status:" + this.status + " is illegal");
        }
    }

    public void pauseIfRunning() {
        if (status == Status.RESUME || status == Status.START) {
            pause();
        }
    }

    @Override
    public long getNativeHandle() {
        return filter.getNativeCapturerHandle();
    }

    @Override
    public void release() {
        dispose();
    }

    /**
     * Left empty: the encoder size is set through setResolution instead.
     */
    @Override
    public void configure(int width, int height, int frameRate) {
    }

    public void setResolution(int width, int height) {
        filter.setStreamingSize(width, height);
    }

    public enum Status {
        START,
        PAUSE,
        RESUME,
        DISPOSE,
        UNKNOWN,
        PREPARING
    }

}
