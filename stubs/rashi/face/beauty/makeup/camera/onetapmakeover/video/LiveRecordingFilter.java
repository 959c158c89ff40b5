// Stand-in for the live camera's video recording filter (a GL filter that encodes the rendered
// frames into a video file; the renderer and encoder are not rebuilt). It keeps its state through
// prepare, pause, resume, stop and release, and records nothing: the frames handed to it are
// dropped and no file is written.
package rashi.face.beauty.makeup.camera.onetapmakeover.video;

import com.torletro.clgpuimage.FilterRenderer;

public class LiveRecordingFilter implements FilterRenderer.FrameReadyListener<FilterRenderer.YuvFrame> {

    /** The recording's size and the file it goes to. */
    public static class RecordingConfig {
        private final int width;
        private final int height;
        private final String outputPath;

        public RecordingConfig(int width, int height, String outputPath) {
            this.width = width;
            this.height = height;
            this.outputPath = outputPath;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getOutputPath() {
            return outputPath;
        }
    }

    /** Hears of the recording (the encoder's events; none without an encoder). */
    public interface RecordingListener {
    }

    /** Hears of the recording's progress (none without an encoder). */
    public interface ProgressListener {
    }

    private boolean prepared;
    private RecordingListener listener;
    private ProgressListener stateListener;

    public void prepare(RecordingConfig config) {
        prepared = config != null;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void pauseRecording() {
    }

    public void resumeRecording() {
    }

    public void stopRecording() {
        prepared = false;
    }

    public void release() {
        prepared = false;
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    public void setStateListener(ProgressListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void onFrameReady(FilterRenderer.YuvFrame frame) {
        // No encoder: the frame is not recorded.
    }
}
