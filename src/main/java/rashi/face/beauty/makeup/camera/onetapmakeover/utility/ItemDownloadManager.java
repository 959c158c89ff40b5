/*
 * Downloads a makeup item by guid and tracks which guids are in flight. loadWithDownloads marks
 * the guid as loading, fetches the item's metadata, starts one download per metadata entry, and
 * completes with the first entry's file; the mark is cleared when that chain ends. A listener
 * added beforehand for the guid is consumed while the downloads are built and receives progress
 * and completion of the last download. Both static collections are a plain HashSet and HashMap
 * without locking.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.google.common.collect.Lists;
import com.pf.common.network.Download;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.Pair2.FilePair;
import com.pf.common.network.Pair2.ProgressPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public final class ItemDownloadManager {

    /**
     * Holds a guid from the call to loadWithDownloads until the returned Single succeeds, fails or
     * is disposed.
     */
    private static final Collection<String> loadingKeys = new HashSet<>();
    /**
     * Holds at most one listener per guid; adding another listener for the same guid replaces the
     * earlier one.
     */
    private static final Map<String, Listener> listeners = new HashMap<>();

    public static boolean isLoading(String guid) {
        return loadingKeys.contains(guid);
    }

    public static void addListener(String guid, Listener listener) {
        listeners.put(guid, listener);
    }

    public static io.reactivex.Single<FilePair> loadWithDownloads(
            final String guid,
            final io.reactivex.functions.Consumer<ProgressPair> progressConsumer) {
        // The guid is marked at call time, before anything subscribes, so isLoading reports true
        // from this point on.
        loadingKeys.add(guid);
        MakeupApi.FetchMakeupByGuids fetchMakeupByGuids = new MakeupApi.FetchMakeupByGuids(Lists.newArrayList(guid));
        return fetchMakeupByGuids.toObservable().flatMap(new io.reactivex.functions.Function<List<MakeupItemMetadata>, io.reactivex.Single<FilePair>>() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public io.reactivex.Single<FilePair> apply(List<MakeupItemMetadata> makeups) throws Exception {
                return combine(makeups);
            }

            public io.reactivex.Single<FilePair> combine(List<MakeupItemMetadata> makeups) {
                // zip waits for every download and passes their files in list order; firstFile
                // keeps only the first one.
                return io.reactivex.Single.zip(createDownloads(makeups), ItemDownloadManager::firstFile);
            }

            private List<io.reactivex.Single<FilePair>> createDownloads(List<MakeupItemMetadata> makeups) {
                final List<io.reactivex.Single<FilePair>> downloads = new ArrayList<>();
                Download download = null;
                for (final MakeupItemMetadata makeup : makeups) {
                    download = DownloadMakeupHelper.MakeupDownloadBuilder.forMetadata(makeup).setKey(DownloadKey.StringKey.of(makeup.getGuid())).build();
                    downloads.add(download.observe(progressConsumer, io.reactivex.android.schedulers.AndroidSchedulers.mainThread()));
                }
                // The listener is removed whether or not it gets attached, so it serves one load
                // at most. download holds the last entry of the loop; with no metadata it stays
                // null and the listener receives nothing.
                final Listener listener = listeners.remove(guid);
                if (listener != null && download != null) {
                    // This is a second, separate observation of the last download. Its Disposable
                    // is handed to the listener through onSubscribe, progress is forwarded as
                    // getDoubleValue, and the completed file is discarded.
                    final io.reactivex.disposables.Disposable handle = download.observe(progressEvent -> notifyProgress(listener, progressEvent), io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<FilePair>) file -> {
                        notifyComplete(listener, file);
                    }, (io.reactivex.functions.Consumer<Throwable>) listener::onError);
                    listener.onSubscribe(handle);
                }
                return downloads;
            }

            private void notifyProgress(Listener listener, ProgressPair progressPair) throws Exception {
                listener.onProgress(progressPair.getDoubleValue());
            }

            private void notifyComplete(Listener listener, FilePair filePair) throws Exception {
                listener.onComplete();
            }
        }).doFinally(() -> removeLoading(guid)).cache();
    }

    private static void removeLoading(String guid) {
        loadingKeys.remove(guid);
    }

    private static FilePair firstFile(Object[] values) throws Exception {
        return (FilePair) values[0];
    }

    public interface Listener {
        void onComplete();

        void onProgress(double progress);

        void onSubscribe(io.reactivex.disposables.Disposable handle);

        void onError(Throwable throwable);
    }
}
