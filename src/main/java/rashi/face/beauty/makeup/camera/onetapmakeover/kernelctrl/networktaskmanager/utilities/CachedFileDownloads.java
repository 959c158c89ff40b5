/*
 * Finds a thumbnail in the local cache and returns it as an RxJava Single, downloading it only
 * when the cached copy is missing. Each concrete task gives a destination path and a source URI
 * from its request. The shared base class checks for the file on the io scheduler. If that check
 * fails, it downloads into a sibling ".tmp" file and renames that file onto the cached path once
 * the download reports it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities;

import com.pf.common.base.Preconditions2;
import com.pf.common.network.Downloads;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.Pair2;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.FileUtils2;

public final class CachedFileDownloads
{
    /**
     * Caches under the request's group and GUID and downloads at the base class's LOW priority.
     */
    public static class ThumbnailDownload extends FileDownloadTask
    {
        private NetworkTaskManager.TaskPriority priority2 = NetworkTaskManager.TaskPriority.LOW;
        private final YMKNetworkAPI.ThumbnailRequest thumbnailRequest;

        public ThumbnailDownload(YMKNetworkAPI.ThumbnailRequest request)
        {
            thumbnailRequest = request;
        }

        @Override
        String getFilePath()
        {
            return DownloadFolderHelper.getThumbnailFilePath(thumbnailRequest);
        }

        @Override
        URI getSourceUri()
        {
            return thumbnailRequest.getUri();
        }
    }

    private abstract static class FileDownloadTask
    {
        protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.LOW;
        // Returns the cached file if present, otherwise downloads it via a ".tmp" file and renames it into place.
        public Single<File> fetchFile()
        {
            // This is resolved once per call, and the download branch renames onto this same File,
            // so both branches give the same path.
            final File target = new File(getFilePath());

            return Single.fromCallable(new Callable<File>()
            {
                @Override
                public File call() throws Exception
                {
                    // Throwing here instead of returning null sends a cache miss into
                    // onErrorResumeNext below.
                    if(!target.exists())
                    {
                        throw new FileNotFoundException();
                    }
                    return target;
                }
            }).subscribeOn(Schedulers.io()).onErrorResumeNext(new Function<Throwable, SingleSource<File>>()
            {
                @Override
                public SingleSource<File> apply(Throwable throwable) throws Exception
                {
                    // Any error from the existence check ends up here, not only
                    // FileNotFoundException. The parent directory gets a no-media marker, and an
                    // empty .tmp file is created before the download starts.
                    File file = new File(getFilePath()+".tmp");
                    File dir = file.getParentFile();
                    dir.mkdirs();
                    FileUtils2.createNoMediaFile(dir);
                    file.createNewFile();

                    return new Downloads.RequestBuilder().setUri(getSourceUri()).setFile(new File(getFilePath()+".tmp")).setPriority(priority).start(NetworkTaskManagerProvider.getInstance()).observe().map(new Function<Pair2.FilePair, File>()
                    {
                        @Override
                        public File apply(Pair2.FilePair f) throws Exception
                        {
                            // Until this rename the data sits under the .tmp name, so a check of
                            // the target path does not see a half-written download.
                            f.getFile().renameTo(target);
                            return target;
                        }
                    });
                }
            });
        }

        /**
         * Must return the same path on every call, because fetchFile calls it separately for the
         * target, the .tmp file and the download destination.
         */
        abstract String getFilePath();
        abstract URI getSourceUri();
    }

    public static final class ResourceThumbnailDownload extends FileDownloadTask
    {
        private final YMKNetworkAPI.DownloadRequest resourceRequest;

        public ResourceThumbnailDownload(YMKNetworkAPI.DownloadRequest request)
        {
            // A null request is rejected here, not later when fetchFile first reads it.
            resourceRequest = Preconditions2.checkNotNull(request);
        }

        @Override
        String getFilePath()
        {
            return DownloadFolderHelper.getResourceThumbnailPath(resourceRequest);
        }

        @Override
        URI getSourceUri()
        {
            return resourceRequest.getUri();
        }
    }
}
