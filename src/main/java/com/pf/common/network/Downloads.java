/*
 * Starts file downloads and hands them back as Download objects. RequestBuilder collects the
 * request, and its start() builds a DownloadUnit. The unit enqueues a MultipartDownloadTask on the
 * given NetworkTaskManager and chains the task's file through an unzip step and a move step into
 * the unit's result future. When a destination directory is set, the download is unzipped under a
 * tmp folder beside it and the entries are moved into that directory; otherwise the downloaded
 * file itself is the result. getDownloader asks DownloadUnitHolder for a unit by key, and
 * RequestBuilder.start hands units to that holder only when enableUnzip was called.
 */
package com.pf.common.network;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.network.MultipartDownloadTask.DownloadKey2;
import com.pf.common.utility.FileUtils2;

import java.io.File;
import java.net.URI;

public final class Downloads {

    /**
     * A null key fails fast before the lookup.
     */
    public static Download getDownloader(DownloadKey2 key) {
        return DownloadUnitHolder.INSTANCE.getUnit(Preconditions2.checkNotNull(key));
    }

    /**
     * One download: start completes BaseDownload's result future from the chained task, and the
     * task's listener feeds progress.
     */
    private final static class DownloadUnit extends BaseDownload {
        private final RequestBuilder request;
        private final URI uri;
        /**
         * volatile because getProgress may run on another thread before or after createTask sets
         * it.
         */
        private volatile MultipartDownloadTask downloadTask;
        /**
         * Set by the unzip step and read by the final callback, which deletes it on both success
         * and failure.
         */
        private File tempFile;

        private DownloadUnit(RequestBuilder request) {
            // getFile() reports destinationDir when one is set, since moving the entries makes
            // that directory the result; for example, file=/c/a.zip with destinationDir=/d gives
            // getFile()=/d.
            super(request.key, request.destinationDir == null ? request.file : request.destinationDir);
            this.request = request;
            this.uri = requireUri(request);
        }


        /**
         * Checked here because setUri is the only place uri is null-checked, and RequestBuilder
         * has no uri by default.
         */
        private static URI requireUri(RequestBuilder request) {
            if (request.uri == null) {
                throw new IllegalArgumentException("uri can't be null");
            }
            return request.uri;
        }

        public void start(NetworkTaskManager networkTaskManager) {
            // setFuture ties the result future to the chain, so cancelling the result future is
            // passed on to the future given here.
            getResultFuture().setFuture(ChainableFuture.wrap(createTask(networkTaskManager))
                .transform(new Function<File, File>() {
                    @Override
                    public File apply(File input) {
                        return unzipToTemp(input);
                    }

                    public File unzipToTemp(File input) {
                        if (request.destinationDir != null && input != null) {
                            // The archive is unpacked into the folder tmp/<key> beside it, using
                            // the key's toString; for example, /c/a.zip with key k unzips to
                            // /c/tmp/k, and /c/a.zip is then deleted.
                            tempFile = new File(input.getParent() + "/tmp/" + request.key);
                            UnzipHelper.unzipFile(input, tempFile);
                            FileUtils2.deleteRecursively(input);
                            return tempFile;
                        }
                        // Without destinationDir, the downloaded file passes through untouched.
                        return input;
                    }
                })
                .transform(new Function<File, File>() {
                    @Override
                    public File apply(File input) {
                        return moveToDestination(input);
                    }

                    public File moveToDestination(File input) {
                        // Here input is the directory produced by the unzip step, and each of its
                        // top-level entries is moved.
                        if (request.destinationDir != null && input != null) {
                            if (!request.destinationDir.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                request.destinationDir.mkdirs();
                            }
                            for (File f : input.listFiles()) {
                                File newFile = new File(request.destinationDir.getPath() + "/" + f.getName());
                                // An existing entry with the same name is removed first, so the
                                // new download replaces it.
                                if (newFile.exists()) {
                                    FileUtils2.deleteRecursively(newFile);
                                }
                                // renameTo can fail, for example across file systems; the
                                // exception fails the result future and reaches onFailure below.
                                if (!f.renameTo(newFile)) {
                                    throw new RuntimeException("rename failed");
                                }
                            }
                            return request.destinationDir;
                        }
                        return input;
                    }
                })
                .addCallbackOn(new FutureCallback<File>() {
                    @Override
                    public void onSuccess(File file) {
                        complete(file);
                    }

                    public void complete(File file) {
                        cleanup();
                    }

                    // On failure, the downloaded file is deleted along with the temp folder, so a
                    // partial download is not left behind.
                    @Override
                    public void onFailure(Throwable t) {
                        //noinspection ResultOfMethodCallIgnored
                        FileUtils2.deleteRecursively(request.file);
                        cleanup();
                    }

                    // tempFile stays null when no unzip happened, so there is nothing to remove.
                    private void cleanup() {
                        if (tempFile != null) {
                            //noinspection ResultOfMethodCallIgnored
                            FileUtils2.deleteRecursively(tempFile);
                        }
                    }

                }, CallingThread.ANY));
        }

        @Override
        public double getProgress() {
            // Reports 0.0 until createTask has built the task.
            if (downloadTask != null) {
                return downloadTask.getProgress();
            } else {
                return 0.0;
            }
        }

        /**
         * Builds the multipart task from the request, routes its progress into notifyProgress so
         * BaseDownload listeners see it, and returns the future the manager gives for the enqueued
         * task.
         */
        private ListenableFuture<File> createTask(NetworkTaskManager networkTaskManager) {
            MultipartDownloadTask.Builder builder = new MultipartDownloadTask.Builder(uri, request.file)
                    .setPriority(request.priority)
                    .setThreadCount(request.threadCount)
                    .setKey(request.key)
                    .setCallback(request.callback);
            // Integer.MAX_VALUE means unset, so the task builder keeps its own default.
            if (request.chunkCount != Integer.MAX_VALUE) {
                builder.setChunkCount(request.chunkCount);
            }
            downloadTask = builder.build();
            downloadTask.addListener(new ProgressListener() {
                @Override
                public void onProgress(double progress) {
                    notifyProgress(progress);
                }
            });
            return networkTaskManager.enqueueDownload(downloadTask);
        }
    }

    public static final class RequestBuilder {
        private URI uri;
        private File file;
        private File destinationDir;
        private int threadCount;
        /**
         * MAX_VALUE marks the chunk count as not set.
         */
        private int chunkCount = Integer.MAX_VALUE;
        private boolean unzip;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private DownloadKey2 key = DownloadKey.NULL_KEY;
        private DownloadCallback callback = DownloadCallback.NONE;

        public RequestBuilder setUri(URI uri) {
            this.uri = Preconditions2.checkNotNull(uri);
            return this;
        }

        public RequestBuilder setFile(File file) {
            this.file = Preconditions2.checkNotNull(file);
            return this;
        }

        public RequestBuilder setDestinationDir(File destinationDir) {
            this.destinationDir = Preconditions2.checkNotNull(destinationDir);
            return this;
        }

        public RequestBuilder setThreadCount(int threadCount) {
            this.threadCount = threadCount;
            return this;
        }

        public RequestBuilder setChunkCount(int chunkCount) {
            this.chunkCount = chunkCount;
            return this;
        }

        public RequestBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = Preconditions2.checkNotNull(priority, "priority can't be null");
            return this;
        }

        public RequestBuilder setKey(DownloadKey2 key) {
            this.key = Preconditions2.checkNotNull(key, "key can't be null");
            return this;
        }

        /**
         * Affects only whether start registers the unit with DownloadUnitHolder; the unzip step
         * itself depends on setDestinationDir.
         */
        public RequestBuilder enableUnzip() {
            unzip = true;
            return this;
        }

        public RequestBuilder setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call builds and starts a new unit, so calling start twice enqueues two downloads.
         */
        public Download start(NetworkTaskManager networkTaskManager) {
            DownloadUnit unit = new DownloadUnit(this);
            unit.start(networkTaskManager);
            if (unzip) {
                DownloadUnitHolder.INSTANCE.start(key, unit);
            }
            return unit;
        }
    }
}
