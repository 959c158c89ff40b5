/*
 * Callback for download progress, which DownloadTask delivers to each registered listener on the
 * main thread.
 */
package ycl.daltarex.model.network.downloader;

public interface ProgressListener {

    public abstract void onProgress(double progress);
}
