/*
 * Downloads the three zip parts of one SKU (room images, content and DFP images) and manages their
 * cached folders on disk. Each part is a Downloader that validates its URI, starts a network
 * download and checks the file's MD5 on one shared thread, retrying when that fails. startDownload
 * merges all parts into one cached Single that emits the metadata once every part has succeeded.
 * pauseDownloads and cancelDownloads stop the network tasks of parts not yet finished; a paused
 * part restarts at high priority, while a cancelled one fails. The static helpers build the
 * download targets and check, clean or move what is cached for a SKU.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.Downloads.RequestBuilder;
import com.pf.common.network.Pair2.FilePair;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkLimits;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.download.DownloadListeners;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.download.DownloadTarget;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SampleImageHelper;

public final class SkuDownloader
{
    private static final String TAG = "SkuDownloader";
    /**
     * One static single-thread executor is shared by every SkuDownloader, so work posted to it
     * from all SKUs runs one task at a time.
     */
    private static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setName(TAG + "Thread").setPriority(Thread.MAX_PRIORITY).build()));
    /**
     * One Downloader per DownloadType, filled in the constructor. ConcurrentHashMap iteration
     * order is not defined, so the parts start in no fixed order.
     */
    private final Map<DownloadType, Downloader> downloaders = new ConcurrentHashMap<>();
    /**
     * Set to true by a part's doOnSuccess, so pause and cancel leave parts that are already
     * complete alone.
     */
    private final Map<DownloadType, Boolean> downloadFinished = new ConcurrentHashMap<>();
    /**
     * Volatile because cancelDownloads sets it from one thread and the Single's map step reads it
     * on another.
     */
    private volatile boolean cancelled;
    private final NetworkTaskManager.TaskPriority priority;
    private final SkuMetadata metadata;
    private final SkuConfig config;
    private Single<SkuMetadata> pendingDownload;

    /**
     * The image and DFP parts always use the File task variants, so their target names always
     * carry "/" and guidSuffix, even when the suffix is empty.
     */
    SkuDownloader(final SkuMetadata metadata, final String guidSuffix, final SkuConfig config)
    {
        this.metadata = Preconditions2.checkNotNull(metadata);
        this.priority = Preconditions2.checkNotNull(config.priority);
        this.config = Preconditions2.checkNotNull(config);
        downloaders.put(DownloadType.IMAGE_ZIP, new ImageZipDownloader(new ImageZipFileTask(metadata, guidSuffix), metadata.getRoomImagesZipMd5()));
        downloaders.put(DownloadType.CONTENT_ZIP, new ContentZipDownloader(new ContentZipTask(metadata), metadata.getContentZipMd5()));
        downloaders.put(DownloadType.DFP_ZIP, new DfpZipDownloader(new DfpZipFileTask(metadata, guidSuffix), metadata.getDfpImagesZipMd5()));
        downloadFinished.put(DownloadType.IMAGE_ZIP, false);
        downloadFinished.put(DownloadType.CONTENT_ZIP, false);
        downloadFinished.put(DownloadType.DFP_ZIP, false);
    }

    Single<SkuMetadata> startDownload()
    {
        // A cancel tag already cancelled in SkuManager2 fails at once, before any network work
        // starts.
        if (SkuManager2.isCancelled(this.config.cancelTag))
        {
            return Single.error(new CancellationException());
        }

        Collection<Observable<DownloadResult>> downloads = new ArrayList<>();

        for (final DownloadType type : downloaders.keySet())
        {
            Downloader downloader = downloaders.get(type);

            if (downloader == null)
            {
                continue;
            }

            // Marks the part finished only after its file passed validation and the MD5 check,
            // then tags the file with its type so the merged list can be built.
            downloads.add(
                    downloader.downloadObservable()
                            .doOnSuccess(new Consumer<File>()
                            {
                                @Override
                                public void accept(File value) throws Exception
                                {
                                    downloadFinished.put(type, true);
                                }
                            })
                            .map(new Function<File, DownloadResult>()
                            {
                                @Override
                                public DownloadResult apply(File value) throws Exception
                                {
                                    return new DownloadResult(type, value);
                                }
                            })
                            .toObservable());
        }

        // toList waits for every part, so an error from any part fails the whole result. cache()
        // makes later subscribers share one download run instead of starting new ones. The map
        // placed after the cache checks the cancelled flag for each subscriber, so a result cached
        // before cancelDownloads still ends in CancellationException.
        pendingDownload = Observable.merge(downloads).toList()
                .map(new Function<List<DownloadResult>, SkuMetadata>()
                {
                    @Override
                    public SkuMetadata apply(List<DownloadResult> value) throws Exception
                    {
                        return metadata;
                    }
                })
                .cache()
                .map(new Function<SkuMetadata, SkuMetadata>()
                {
                    @Override
                    public SkuMetadata apply(SkuMetadata value) throws Exception
                    {
                        if (cancelled)
                        {
                            throw new CancellationException();
                        }

                        return value;
                    }
                });

        return pendingDownload;
    }

    /**
     * Sets cancelRequested on each unfinished part, so the retry predicate in downloadObservable
     * restarts it once at HIGH priority instead of failing.
     */
    void pauseDownloads()
    {
        for (DownloadType downloadType : downloaders.keySet())
        {
            Boolean downloadFinished = this.downloadFinished.get(downloadType);

            if (downloadFinished != null && !downloadFinished)
            {
                Downloader downloader = this.downloaders.get(downloadType);

                if (downloader != null)
                {
                    downloader.cancel();
                }
            }
        }
    }

    /**
     * Calls isRunning, which cancels the network task, without setting cancelRequested. A
     * CancellationException from that part then is not retried, and the cancelled flag makes any
     * result fail.
     */
    void cancelDownloads()
    {
        cancelled = true;

        for (DownloadType downloadType : downloaders.keySet())
        {
            Boolean downloadFinished = this.downloadFinished.get(downloadType);

            if (downloadFinished != null && !downloadFinished)
            {
                Downloader downloader = this.downloaders.get(downloadType);

                if (downloader != null)
                {
                    downloader.isRunning();
                }
            }
        }
    }

    /**
     * An empty or null guidSuffix picks the plain task whose name has no "/" segment. The content
     * zip never uses the suffix.
     */
    static SkuDownloadTask createTask(final SkuMetadata metadata, final DownloadType type, final String guidSuffix)
    {
        switch (type)
        {
            case IMAGE_ZIP:
                return TextUtils.isEmpty(guidSuffix) ? new ImageZipTask(metadata) : new ImageZipFileTask(metadata, guidSuffix);

            case CONTENT_ZIP:
                return new ContentZipTask(metadata);

            case DFP_ZIP:
                return TextUtils.isEmpty(guidSuffix) ? new DfpZipTask(metadata) : new DfpZipFileTask(metadata, guidSuffix);

            default:
                throw new UnsupportedOperationException("DownloadType doesn't match");
        }
    }

    /**
     * Builds a throwaway task only to ask DownloadFolderHelper for its folder, so the path follows
     * the same naming as real downloads.
     */
    static String getTaskFolder(final SkuMetadata metadata, final DownloadType type, final String guidSuffix)
    {
        return DownloadFolderHelper.getDownloadFilePath(createTask(metadata, type, guidSuffix));
    }

    static String getTaskFolderPath(final DownloadTarget task)
    {
        return DownloadFolderHelper.getDownloadFilePath(task);
    }

    static String getTaskFolderName(final DownloadTarget task)
    {
        return DownloadFolderHelper.getDownloadFileWithName(task);
    }

    /**
     * @param metadata  The SKU metadata.
     * @param colorGuid The color guid of a image.
     * @return False if a part of the SKU with a source URI has no valid cache. True otherwise.
     */
    static boolean isComplete(final SkuMetadata metadata, final String colorGuid)
    {
        List<SkuDownloadHandlers.SkuDownloadHandler> handlers = new ImmutableList.Builder<SkuDownloadHandlers.SkuDownloadHandler>()
                .add(new SkuDownloadHandlers.ImageZipDownloadHandler(metadata, colorGuid))
                .add(new SkuDownloadHandlers.TemplateDownloadHandler(metadata))
                .add(new SkuDownloadHandlers.DfpZipDownloadHandler(metadata, colorGuid))
                .build();

        for (SkuDownloadHandlers.SkuDownloadHandler handler : handlers)
        {
            if (handler.hasSourceUri() && !handler.isCacheValid())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * @param metadataOfInstalledSku The installed SKU metadata
     * @param folder                 The image folder
     * @return True if the installed SKU requires updates
     */
    static boolean needsUpdate(final SkuMetadata metadataOfInstalledSku, String folder)
    {
        List<SkuDownloadHandlers.SkuDownloadHandler> handlers = new ImmutableList.Builder<SkuDownloadHandlers.SkuDownloadHandler>()
                .add(new SkuDownloadHandlers.ImageZipDownloadHandler(metadataOfInstalledSku, folder))
                .add(new SkuDownloadHandlers.TemplateDownloadHandler(metadataOfInstalledSku))
                .add(new SkuDownloadHandlers.DfpZipDownloadHandler(metadataOfInstalledSku, folder))
                .build();

        for (SkuDownloadHandlers.SkuDownloadHandler handler : handlers)
        {
            if (handler.hasSourceUri() && handler.isMissing())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes the cache of each part that has a source URI but an invalid cache. Valid caches and
     * parts without a URI are left as they are.
     */
    static void cleanupInvalid(final SkuMetadata metadata, final String guidSuffix)
    {
        List<SkuDownloadHandlers.SkuDownloadHandler> handlers = new ImmutableList.Builder<SkuDownloadHandlers.SkuDownloadHandler>()
                .add(new SkuDownloadHandlers.ImageZipDownloadHandler(metadata, guidSuffix))
                .add(new SkuDownloadHandlers.TemplateDownloadHandler(metadata))
                .add(new SkuDownloadHandlers.DfpZipDownloadHandler(metadata, guidSuffix))
                .build();

        for (SkuDownloadHandlers.SkuDownloadHandler handler : handlers)
        {
            if (handler.hasSourceUri() && !handler.isCacheValid())
            {
                handler.deleteCache();
            }
        }
    }

    /**
     * Throws instead of returning false, so in downloadFile's filter a mismatch becomes an error.
     * That deletes the partial file in doOnError and lets the retry predicate try again.
     * TextUtils.equals treats two nulls as equal.
     */
    static boolean verifyMd5(final String key, final File file)
    {
        if (!TextUtils.equals(key, SampleImageHelper.computeFileMd5(file.getPath())))
        {
            throw new RuntimeException("MD5 check failed");
        }

        return true;
    }

    public static boolean moveFolders(final SkuMetadata metadata, final String guidSuffix)
    {
        try {
            // Moves each unsuffixed bundle folder to its guidSuffix path. Any exception stops the
            // loop, is logged and gives false, so earlier types may already be moved.
            for (DownloadType downloadType : DownloadType.values())
            {
                if (DownloadType.CONTENT_ZIP == downloadType)
                {
                    // The content zip is not moved
                    continue;
                }

                // Fetch the current bundle
                File srcFolder = new File(SkuDownloader.getTaskFolder(metadata, downloadType, null));

                // If the source folder doesn't exist, no need to copy/move.
                if (!srcFolder.exists())
                {
                    continue;
                }

                // Rename the bundle folder out of the way
                final String suffix = "_";
                // With a folder at ".../abc_IMAGE_ZIP" the temporary name is ".../abc_IMAGE_ZIP_".
                // Moving it aside frees the original path so it can be re-created as a parent.
                File tmpFolder = new File(srcFolder.getAbsolutePath() + suffix);
                srcFolder.renameTo(tmpFolder);

                // Re-create the folder
                srcFolder.mkdirs();
                // Move the renamed folder to the new path
                File dstFolder = new File(SkuDownloader.getTaskFolder(metadata, downloadType, guidSuffix));
                // The suffixed task name is the plain name plus "/" and the suffix, e.g.
                // "abc_IMAGE_ZIP/c1". When the helper maps it under the re-created folder, the old
                // contents end up nested there.
                tmpFolder.renameTo(dstFolder);
            }
        } catch (Throwable e) {
            Log.e(TAG, "moveFolderToNewPath " + metadata.getSkuGuid() + " failed", e);
            return false;
        }

        return true;
    }

    /**
     * The constant names become part of on-disk file names (guid + "_" + name), so renaming a
     * constant changes where cached parts are looked up.
     */
    public enum DownloadType
    {
        CONTENT_ZIP,
        IMAGE_ZIP,
        DFP_ZIP
    }

    /**
     * A missing DFP URI or host is not an error: validateUrl lets it pass and downloadFile returns
     * SkuInfo.EMPTY_FILE without a network request, so the merged SKU download can still succeed.
     */
    private final class DfpZipDownloader extends Downloader
    {
        private DfpZipDownloader(final DownloadTarget taskInfo, final String key)
        {
            super(taskInfo, key);
        }

        @Override
        protected MaybeSource<File> downloadFile()
        {
            if (taskInfo.getUri() == null
                    || taskInfo.getUri().getHost() == null)
            {
                return Maybe.just(SkuInfo.EMPTY_FILE);
            }

            return super.downloadFile();
        }

        @Override
        protected boolean validateUrl()
        {
            return true;
        }
    }

    private final class ImageZipDownloader extends Downloader
    {
        private ImageZipDownloader(final DownloadTarget taskInfo, final String key)
        {
            super(taskInfo, key);
        }
    }

    private final class ContentZipDownloader extends Downloader
    {
        private ContentZipDownloader(final DownloadTarget taskInfo, final String key)
        {
            super(taskInfo, key);
        }
    }

    /**
     * An inner class, so it reads the outer priority and the shared scheduler. One instance serves
     * one part, across retries and pause restarts.
     */
    private class Downloader
    {
        private final String key;
        /**
         * Starts from the SKU's configured priority. The retry predicate raises it to HIGH after a
         * pause, and the next downloadFile reads it, hence volatile.
         */
        private volatile NetworkTaskManager.TaskPriority priority = SkuDownloader.this.priority;
        protected final DownloadTarget taskInfo;
        /**
         * Replaced on every downloadFile call. Volatile because pause and cancel read it from
         * other threads to stop the current request.
         */
        private volatile com.pf.common.network.Download networkTask;
        private volatile boolean cancelRequested;
        /**
         * Counts only retries that do not follow a pause and never resets, so a part gets at most
         * two ordinary retries in its lifetime.
         */
        private int retryCount;

        private Downloader(final DownloadTarget taskInfo, final String key)
        {
            this.taskInfo = Preconditions2.checkNotNull(taskInfo);
            this.key = Preconditions2.checkNotNull(key);
        }

        /**
         * Each retry subscribes again from Single.just, so validateUrl and downloadFile run again
         * and a new network task replaces the old one. An invalid URL fails with
         * IllegalArgumentException, which is retried twice like any other error and then reaches
         * the subscriber.
         */
        private Single<File> downloadObservable()
        {
            return Single.just(taskInfo)
                    .filter(new Predicate<DownloadTarget>()
                    {
                        @Override
                        public boolean test(DownloadTarget t) throws Exception
                        {
                            return validateUrl();
                        }
                    })
                    .compose(new MaybeTransformer<DownloadTarget, File>()
                    {
                        @Override
                        public MaybeSource<File> apply(Maybe<DownloadTarget> upstream)
                        {
                            return upstream.flatMap(
                                    new Function<DownloadTarget, MaybeSource<File>>()
                                    {
                                        @Override
                                        public MaybeSource<File> apply(DownloadTarget t) throws Exception
                                        {
                                            return downloadFile();
                                        }
                                    });
                        }
                    })
                    .observeOn(scheduler)
                    .retry(new Predicate<Throwable>()
                    {
                        @Override
                        public boolean test(Throwable throwable) throws Exception
                        {
                            // A paused download is retried once with high priority
                            if (cancelRequested && throwable instanceof CancellationException)
                            {
                                cancelRequested = false;
                                priority = NetworkTaskManager.TaskPriority.HIGH;
                                return true;
                            }

                            return retryCount++ < 2
                                    && !(throwable instanceof CancellationException);
                        }
                    })
                    .toSingle();
        }

        /**
         * Sets the flag before stopping the task so the retry predicate already sees it when the
         * cancellation error arrives.
         */
        private void cancel()
        {
            cancelRequested = true;
            isRunning();
        }

        protected boolean validateUrl()
        {
            if (taskInfo.getUri() == null
                    || taskInfo.getUri().getHost() == null)
            {
                throw new IllegalArgumentException("metadata url is not valid, please check");
            }

            return true;
        }

        /**
         * Deletes any earlier file or folder at the target and makes sure the parent exists, so
         * each attempt writes to a clean path.
         */
        private File prepareDestination()
        {
            File file = new File(getTaskFolderName(taskInfo));
            FileUtils2.deleteRecursively(file);
            file.getParentFile().mkdirs();
            return file;
        }

        protected MaybeSource<File> downloadFile()
        {
            RequestBuilder request = new RequestBuilder()
                    .setUri(taskInfo.getUri())
                    .setFile(prepareDestination())
                    .setPriority(priority)
                    .setCallback(DownloadListeners.NO_OP_LISTENER);

            // Only non-HIGH requests set the chunk count from NetworkLimits. A part restarted
            // after a pause keeps the builder's default.
            if (priority != NetworkTaskManager.TaskPriority.HIGH)
            {
                request.setChunkCount(NetworkLimits.getDefaultConnections());
            }

            networkTask = request.start(NetworkTaskManagerProvider.getInstance());

            // observeOn moves the path mapping and MD5 hashing onto the shared single thread, so
            // hashing for all SKUs runs one file at a time.
            return networkTask.observe()
                    .observeOn(scheduler)
                    .map(new Function<FilePair, File>()
                    {
                        @Override
                        public File apply(FilePair paths) throws Exception
                        {
                            return paths.getFile();
                        }
                    })
                    .filter(new Predicate<File>()
                    {
                        @Override
                        public boolean test(File file) throws Exception
                        {
                            return verifyMd5(key, file);
                        }
                    })
                    .doOnError(new Consumer<Throwable>()
                    {
                        @Override
                        public void accept(Throwable throwable) throws Exception
                        {
                            // Clears the target again after any failure, including a failed MD5
                            // check, so no partial or corrupt file remains for a cache check to
                            // find.
                            FileUtils2.deleteRecursively(prepareDestination());
                        }
                    });
        }

        /**
         * Cancels the current network task and returns what that cancel reports. It returns false
         * before the first downloadFile call, when no task exists yet.
         */
        boolean isRunning()
        {
            if (networkTask != null)
            {
                return networkTask.cancel();
            }

            return false;
        }
    }

    private static final class DownloadResult
    {
        private final DownloadType type;
        private final File file;

        private DownloadResult(final DownloadType type, final File file)
        {
            this.type = type;
            this.file = file;
        }
    }

    /**
     * Immutable DownloadTarget that DownloadFolderHelper and the download request read for the
     * file name, local folder and source URI.
     */
    public static class SkuDownloadTask implements DownloadTarget
    {
        private final long contentLength;
        private final String fileName;
        private final String localPath;
        private final URI uri;
        private final SkuMetadata metadata;

        SkuDownloadTask(long contentLength, String fileName, String localPath, URI uri, SkuMetadata metadata)
        {
            this.contentLength = contentLength;
            this.fileName = fileName;
            this.localPath = localPath;
            this.uri = uri;
            this.metadata = metadata;
        }

        @Override
        public long getContentLength()
        {
            return contentLength;
        }

        @Override
        public String getFileName()
        {
            return fileName;
        }

        @Override
        public String getLocalPath()
        {
            return localPath;
        }

        @Override
        public URI getUri()
        {
            return uri;
        }

        public SkuMetadata getMetadata()
        {
            return metadata;
        }
    }

    /**
     * Each subclass passes the SKU id as contentLength, "sku" as the local path, and a name made
     * of the SKU guid, "_" and the type constant.
     */
    static class DfpZipTask extends SkuDownloadTask
    {
        DfpZipTask(final SkuMetadata metadata)
        {
            super(metadata.getSkuId(),
                    metadata.getSkuGuid() + "_" + DownloadType.DFP_ZIP,
                    "sku",
                    metadata.getDfpImagesZipUri(),
                    metadata);
        }
    }

    /**
     * With guid "abc" and suffix "c1" the file name is "abc_DFP_ZIP/c1", so files for each suffix
     * sit under the plain DFP name.
     */
    static class DfpZipFileTask extends SkuDownloadTask
    {
        DfpZipFileTask(final SkuMetadata metadata, final String guidSuffix)
        {
            super(metadata.getSkuId(),
                    metadata.getSkuGuid() + "_" + DownloadType.DFP_ZIP + "/" + guidSuffix,
                    "sku",
                    metadata.getDfpImagesZipUri(),
                    metadata);
        }
    }

    /**
     * The content zip has only this form, with no suffix, which matches moveFolders leaving it in
     * place.
     */
    static class ContentZipTask extends SkuDownloadTask
    {
        ContentZipTask(final SkuMetadata metadata)
        {
            super(metadata.getSkuId(),
                    metadata.getSkuGuid() + "_" + DownloadType.CONTENT_ZIP,
                    "sku",
                    metadata.getContentZipUri(),
                    metadata);
        }
    }

    static class ImageZipTask extends SkuDownloadTask
    {
        ImageZipTask(final SkuMetadata metadata)
        {
            super(metadata.getSkuId(),
                    metadata.getSkuGuid() + "_" + DownloadType.IMAGE_ZIP,
                    "sku",
                    metadata.getRoomImagesZipUri(),
                    metadata);
        }
    }

    /**
     * With guid "abc" and suffix "c1" the name is "abc_IMAGE_ZIP/c1". The constructor always uses
     * this form for the image part.
     */
    static class ImageZipFileTask extends SkuDownloadTask
    {
        ImageZipFileTask(final SkuMetadata metadata, final String guidSuffix)
        {
            super(metadata.getSkuId(),
                    metadata.getSkuGuid() + "_" + DownloadType.IMAGE_ZIP + "/" + guidSuffix,
                    "sku",
                    metadata.getRoomImagesZipUri(),
                    metadata);
        }
    }
}
