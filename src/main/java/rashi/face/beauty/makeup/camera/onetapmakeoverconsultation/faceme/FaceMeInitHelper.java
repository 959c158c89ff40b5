/*
 * Supplies the face model directory as a Single. If the signature file is present in the model
 * directory, that directory is returned as it is. Otherwise the directory is deleted and the model
 * ID's download item is requested through MakeupApi. The archive at that item's URL is downloaded
 * in chunks, unzipped into the model directory and then deleted. ModelDownloader holds the URL and
 * target directory and retries the whole download-and-unzip chain. The enum gives the helper a
 * single instance.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.faceme;

import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.Downloads;
import com.pf.common.network.Pair2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkLimits;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemMapResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

/**
 * The helper class to handle faceMe library initialization related stuff.
 */
public enum FaceMeInitHelper {

    Instance;

    /**
     * The archive is unzipped straight into this folder under the download root, and the signature
     * check looks for its file here.
     */
    private static final String modelDir = DownloadFolderHelper.getDownloadRoot() + "/faceme_model/";

    private boolean isInitSharedObjects;

    public Single<File> getModelFile() {
        return ensureModel("signature.txt");
    }

    private Single<File> ensureModel(final String signature) {
        // The signature file's presence is taken to mean the model is complete. Without it, the
        // whole folder is removed first, so leftover files are not mixed with the new download.
        if (!new File(modelDir + signature).exists()) {
            FileUtils2.deleteRecursively(new File(modelDir));
            return downloadModel("FACEME_ANDROID_MODEL_3_4_0");
        }

        // No network call and no check of the contents; only the signature file's existence was
        // tested.
        return Single.just(new File(modelDir));
    }

    private static Single<File> downloadModel(final String modelId) {
        return new MakeupApi.FetchResults(Collections.singletonList(modelId))
                .toObservable()
                .map(FaceMeInitHelper::extractDownloadItem)
                .flatMap(FaceMeInitHelper::startModelDownload);
    }

    private static ItemMapResponse.Item extractDownloadItem(final ItemMapResponse response) throws Exception {
        // An empty item list becomes an IllegalArgumentException, which reaches getModelFile's
        // subscriber as an error.
        if (CollectionUtils.isEmpty(response.getItems())) {
            throw new IllegalArgumentException("download item is empty");
        }
        // Only the first item is downloaded; any others are ignored.
        return response.getItems().get(0);
    }

    private static SingleSource<File> startModelDownload(final ItemMapResponse.Item item) throws Exception {
        return new ModelDownloader(item.url, new File(modelDir)).download();
    }

    private static final class ModelDownloader {

        private final URI uri;
        private final File targetDir;

        private ModelDownloader(URI uri, File targetDir) {
            this.uri = uri;
            this.targetDir = targetDir;
        }


        private SingleSource<File> fetch() throws Exception {
            return fetchArchive(uri);
        }

        // Retries the whole download up to three times
        Single<File> download() {
            // defer calls fetch again on each subscription, so every retry builds a new request
            // and temp file. retry(3) resubscribes after up to three failures, which allows four
            // attempts in all. An unzip failure also triggers a retry, because unzipping runs
            // inside the same chain.
            return Single.defer(this::fetch).retry(3L);
        }


        private Single<File> fetchArchive(final URI uri) throws IOException {
            return new Downloads.RequestBuilder()
                    .setUri(uri)
                    .setFile(DownloadFolderHelper.createTempDownloadFile(uri))
                    .setChunkCount(NetworkLimits.getMaxConnections())
                    .start(NetworkTaskManagerProvider.getInstance())
                    .observe()
                    .map(this::unpackArchive);
        }


        private File unpackArchive(final Pair2.FilePair archive) throws Exception {
            UnzipHelper.unzipFile(archive.getFile(), targetDir);
            // The archive is removed only after unzipping succeeds; if unzipFile throws, this line
            // is skipped and the error goes on to the retry.
            FileUtils2.deleteRecursively(archive.getFile());
            return targetDir;
        }
    }

}
