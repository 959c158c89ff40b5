/*
 * Keeps a named model file in a download folder and fetches it when it is absent. The constructor
 * records the model's path only if the file already exists in the v2 folder, so getModelPath
 * returns an empty string until a later instance sees the file. When the file is absent,
 * ensureModel empties both the old and the v2 model folders and queries MakeupApi for the name. It
 * then hands the first returned item's URL to ModelDownloader, which downloads to a temp file,
 * unzips into the v2 folder, deletes the archive and retries on failure. Outcomes are only logged;
 * nothing is reported back to the caller.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.Downloads;
import com.pf.common.network.Pair2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkLimits;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemMapResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public final class VenusModelHelper {
    /**
     * Older folder: it is only ever deleted, never read or written.
     */
    private static final String MODEL_DIR = DownloadFolderHelper.getDownloadFolder() + "/venus_model/";
    /**
     * Current folder: existence checks, the per-entry deletion and the unzip target all use it.
     */
    private static final String MODEL_DIR_V2 = DownloadFolderHelper.getDownloadFolder() + "/venus_model_2/";
    private final String modelName;
    private final String modelPath;

    public VenusModelHelper(String modelName) {
        this.modelName = modelName;

        // The path is fixed at construction, so if the model arrives later this instance still
        // reports "".
        if (modelExists(modelName)) {
            this.modelPath = MODEL_DIR_V2 + modelName;
        } else {
            this.modelPath = "";
        }
    }

    public String getModelPath() {
        return modelPath;
    }

    private static boolean modelExists(String modelName) {
        File file = new File(MODEL_DIR_V2 + modelName);
        return file.exists();
    }


    public void ensureModel() {
        ensureModelFor(modelName);
    }


    /**
     * Clearing before the download means that fetching one missing model also removes any other
     * model stored in the same folders.
     */
    private static void ensureModelFor(String modelName) {
        if (modelExists(modelName)) {
            // do nothing
        } else {
            // clear whole folder
            clearModelDir();

            //start download
            downloadModel(modelName);
        }
    }

    /**
     * The old folder is removed with all its contents, but in the v2 folder only direct entries
     * go; File.delete removes only files and empty directories, so a non-empty subdirectory stays
     * and a warning is logged.
     */
    private static void clearModelDir() {
        FileUtils2.deleteRecursively(new File(MODEL_DIR));

        // listFiles returns null when the folder does not exist or cannot be read, hence the null
        // check.
        File[] legacy = new File(MODEL_DIR_V2).listFiles();

        if (legacy != null) {
            deleteFiles(legacy);
        }
    }

    private static void deleteFiles(File... files) {
        for (File file : files) {
            Log.d("VenusModelHelper", "deleteFile=" + file.getAbsolutePath());
            // A false from delete counts as a failure only if the file still exists, so a file
            // that is already gone is not reported.
            if (!file.delete() && file.exists()) {
                Log.w("VenusModelHelper", "Delete file failed. file=" + file.getAbsolutePath());
            }
        }
    }


    /**
     * Asks the item-map API about this single name and downloads only the first item returned. An
     * empty item list is turned into an exception so that it reaches the error consumer, which
     * only logs the name.
     */
    private static void downloadModel(final String fileName) {
        new MakeupApi.FetchResults(
                Collections.singletonList(fileName)
        )
                .toObservable()
                .map(
                        new Function<ItemMapResponse, ItemMapResponse.Item>() {
                            @Override
                            public ItemMapResponse.Item apply(ItemMapResponse itemMapResponse) throws Exception {
                                if (CollectionUtils.isEmpty(itemMapResponse.getItems())) {
                                    throw new IllegalArgumentException("download item is empty");
                                }

                                return itemMapResponse.getItems().get(0);
                            }
                        })
                .subscribe(
                        new Consumer<ItemMapResponse.Item>() {
                            @Override
                            public void accept(ItemMapResponse.Item item) throws Exception {
                                startDownload(item);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e("VenusModelHelper", "Query file failed!!! fileName=" + fileName);
                            }
                        }
                );
    }

    private static void startDownload(ItemMapResponse.Item item) {
        new ModelDownloader(item.url, new File(MODEL_DIR_V2)).start();
    }


    /**
     * Downloads one URI and unpacks it into targetDir; the whole fetch-and-unzip chain is retried
     * as one unit.
     */
    private static final class ModelDownloader {
        private final URI uri;
        private final File targetDir;
        /**
         * retry(3) resubscribes up to three times after the first failure, so there are at most
         * four attempts in total.
         */
        private final int maxRetries = 3;

        private ModelDownloader(URI uri, File targetDir) {
            this.uri = uri;
            this.targetDir = targetDir;
        }

        public void start() {
            // defer makes each retry call fetch again, which creates a fresh temp file and a new
            // request instead of replaying the first attempt's failure.
            Single.defer(new Callable<SingleSource<File>>() {
                @Override
                public SingleSource<File> call() throws Exception {
                    return fetch(uri);
                }

            }
            ).retry(maxRetries).subscribe(
                    new Consumer<File>() {
                        @Override
                        public void accept(File file) throws Exception {
                            Log.d("VenusModelHelper", "download file success! uri=" + uri);
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.e("VenusModelHelper", "Download failed. uri=" + uri, throwable);
                        }
                    }
            );
        }

        private SingleSource<File> fetch(URI uri) throws IOException {

            // The download is split into as many chunks as NetworkLimits allows connections, and
            // runs on the shared network task manager.
            return new Downloads.RequestBuilder()
                    .setUri(uri)
                    .setFile(DownloadFolderHelper.createTempDownloadFile(uri))
                    .setChunkCount(NetworkLimits.getMaxConnections())
                    .start(NetworkTaskManagerProvider.getInstance())
                    .observe()
                    .map(new Function<Pair2.FilePair, File>() {
                        @Override
                        public File apply(Pair2.FilePair filePair) throws Exception {
                            // If unzipping throws, the archive is still deleted, and the error
                            // triggers the next attempt.
                            try {
                                UnzipHelper.unzipFile(filePair.getFile(), targetDir);
                            } finally {
                                FileUtils2.deleteRecursively(filePair.getFile());
                            }
                            // Returns the target folder rather than the archive, because the
                            // archive has just been deleted.
                            return targetDir;
                        }
                    });
        }

    }

}
