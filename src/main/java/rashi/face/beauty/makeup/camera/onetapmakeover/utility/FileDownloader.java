/*
 * Unzips downloaded archives away from the caller's thread, on one shared worker.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.downloader.UnzipHelper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public enum FileDownloader
{
    ;

    /**
     * A single thread, so unzip jobs from all callers run one at a time in the order they were
     * submitted.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor(NamedThreadFactory.withName("FileDownloader"));

    public static ListenableFuture<File> unzipInBackground(final ListenableFuture<File> zipDownloadFuture, final File directoryToWriteUnzippedFiles){
        return UnzipHelper.unzipAsync(zipDownloadFuture, directoryToWriteUnzippedFiles, executor);
    }
}
