/*
 * Immutable pairing of a download State with a Progress value; INITIAL_PROGRESS, zero completed of
 * one total, stands for a download that has not advanced yet.
 */
package ycl.daltarex.model.network.downloader;

public class DownloadingState {

    private static String TAG = DownloadingState.class.getSimpleName();

    private final State state;
    public final static Progress INITIAL_PROGRESS = new Progress(0, 1);
    private final Progress progress;

    public DownloadingState(State state, Progress progress) {
        this.state = state;
        this.progress = progress;
    }

    public enum State {
        Waiting, Running, None
    }
}
