/*
 * Tracks the recording state and drives a LiveRecordingFilter, which it creates and owns, as the
 * state changes. It also forwards preview, listener and frame-output calls to that filter.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.video;

import com.torletro.clgpuimage.FilterRenderer;

public final class RecordingCtrl {

    public enum Status {
        /**
         * START and RESUME count as active. UNKNOWN is the state before any stop has happened.
         */
        START,PAUSE, RESUME,STOP ,UNKNOWN;

        public boolean isActive() {
            return this == START || this == RESUME;
        }

        public boolean isUnknown() {
            return this == UNKNOWN;
        }
    }

    public interface RecordingCallback {
        void onStart();
        void onStop();
    }

    private final LiveRecordingFilter filter;
    private RecordingCallback callback;
    private LiveRecordingFilter.RecordingConfig config;
    private Status status;

    /**
     * Starts in UNKNOWN, where toggle does nothing. Some stop call must move it to STOP before the
     * first toggle can start recording.
     */
    public RecordingCtrl() {
        filter = new LiveRecordingFilter();
        resetStatus();
    }

    public void setConfig(LiveRecordingFilter.RecordingConfig config) {
        this.config = config;
    }

    /**
     * -1 for the width and height, and "" for the output path, mean no config has been set.
     */
    public int getWidth() {
        return config == null ? -1 : config.getWidth();
    }

    public int getHeight() {
        return config == null ? -1 : config.getHeight();
    }
    public String getOutputPath(){
        return config ==null ? "" : config.getOutputPath();
    }

    public void resetStatus() {
        status = Status.UNKNOWN;
    }

    /**
     * STOP starts, START or RESUME pauses, and PAUSE resumes. UNKNOWN is ignored.
     */
    public void toggle() {
        if(status == Status.STOP) {
            start();
        } else if(status == Status.START || status ==Status.RESUME) {
            pause();

        } else if(status == Status.PAUSE) {
            resume();
        }
    }

    /**
     * Only this stop path notifies the callback. stopAndReset stops the filter silently and then
     * returns to UNKNOWN.
     */
    public void stopRecording() {
        stop();
        if(callback != null) callback.onStop();
    }

    public void stopAndReset() {
        stop();
        resetStatus();
    }

    /**
     * The status is set before the filter is prepared with the current config, which may be null
     * if setConfig was never called. The callback fires after prepare returns.
     */
    private void start() {
        status = Status.START;
        filter.prepare(config);
        if(callback != null) callback.onStart();
    }

    private void pause() {
        status = Status.PAUSE;
        filter.pauseRecording();
    }
    private void resume(){
        status = Status.RESUME;
        filter.resumeRecording();
    }
    private void stop() {
        status = Status.STOP;
        filter.stopRecording();
    }

    public Status getStatus() {
        return status;
    }

    public void release() {
        filter.release();
    }

    public boolean isPrepared() {
        return filter.isPrepared();
    }

    public LiveRecordingFilter getFilter() {
        return filter;
    }

    public void startPreview() {
        filter.startPreview();
    }

    public void stopPreview() {
        filter.stopPreview();
    }

    /**
     * The filter itself serves as the renderer's YUV frame listener.
     */
    public FilterRenderer.FrameReadyListener<? super FilterRenderer.YuvFrame> asOutput() {
        return filter;
    }

    public void setListener(LiveRecordingFilter.RecordingListener listener){
        filter.setListener(listener);
    }

    public void setStateListener(LiveRecordingFilter.ProgressListener listener) {
        filter.setStateListener(listener);
    }

    public void setCallback(RecordingCallback callback) {
        this.callback = callback;
    }
}
