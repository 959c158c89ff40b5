/*
 * Base for downloads that report progress to listeners on the main thread. A subclass's download
 * calls publishProgress, which records a Running state and posts a message to one handler shared
 * by all tasks, but only while the future is neither cancelled nor done. The handler copies the
 * owner's listeners and calls each one. cancelProgressMessages raises a flag that the handler
 * checks, so messages still queued when the download ends are dropped.
 */
package ycl.daltarex.model.network.downloader.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import ycl.daltarex.model.network.downloader.DownloadingState;
import ycl.daltarex.model.network.downloader.Progress;
import ycl.daltarex.model.network.downloader.ProgressListener;

public abstract class DownloadTask<Result> extends BaseFutureTask<Result> {

    private static final class ProgressMessage {
        public final DownloadTask owner;
        public final double progress;

        private ProgressMessage(DownloadTask owner, double progress) {
            this.owner = owner;
            this.progress = progress;
        }
    }

    private static class ProgressHandler extends Handler {
        public ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgressMessage message = (ProgressMessage) msg.obj;
            // Only messages with the code that publishProgress posts are delivered, and none after
            // the owner has called cancelProgressMessages.
            if (msg.what == 534 && !message.owner.progressCancelled) {
                for (ProgressListener listener : (List<ProgressListener>) message.owner.getListeners()) {
                    listener.onProgress(message.progress);
                }
            }
        }
    }

    /**
     * One static handler on the main looper serves every task, so listener callbacks run on the UI
     * thread whichever thread publishes.
     */
    private final static ProgressHandler handler = new ProgressHandler(Looper.getMainLooper());
    private DownloadingState state = new DownloadingState(DownloadingState.State.Waiting, DownloadingState.INITIAL_PROGRESS);
    protected final List<ProgressListener> listeners = new ArrayList<>();
    /**
     * Volatile because the download thread writes it and the main-thread handler reads it.
     */
    private volatile boolean progressCancelled;
    public static final ProgressListener NO_OP_LISTENER = progress -> {
    };

    final void setState(DownloadingState state) {
        this.state = state;
    }

    protected List<ProgressListener> getListeners() {
        synchronized (this) {
            // Returns a copy taken under the task's monitor, so the handler iterates a snapshot
            // that later changes to listeners don't affect.
            return new ArrayList<>(listeners);
        }
    }

    protected final void publishProgress(double progress) {
        if (!future.isCancelled() && !future.isDone()) {
            setState(new DownloadingState(DownloadingState.State.Running, new Progress((long) progress, 0L)));
            handler.obtainMessage(534, new ProgressMessage(this, progress)).sendToTarget();
        }
    }

    protected final void cancelProgressMessages() {
        progressCancelled = true;
    }
}
