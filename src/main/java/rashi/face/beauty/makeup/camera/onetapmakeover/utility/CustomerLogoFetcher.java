/*
 * Downloads customer and product-series logo images into per-kind cache folders, and keeps in
 * process-wide static maps which local file belongs to which customer id or series title. Each
 * download call resolves a Guava future with the shared map once every requested item has
 * finished, whether it succeeded or not. Lookups fall back to a comma-separated key|value string,
 * such as the one getLogoPath reads from preferences, while the in-memory map is still empty. The
 * map writers in the download callbacks and the lookup methods synchronize on the class object.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import org.reactivestreams.Publisher;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.CachedFileDownloads;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuInfo2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuLabel;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public class CustomerLogoFetcher
{
    /**
     * One instance per kind. The Type and SkuSeriesType constants hold references to these, so
     * every call for the same kind reads and fills the same map.
     */
    private static final IdLocalPathMap generalIdPaths = new IdLocalPathMap();
    private static final IdLocalPathMap consultationIdPaths = new IdLocalPathMap();
    private static final SkuSeriesIdImageUrlMap generalSeriesImageUrls = new SkuSeriesIdImageUrlMap();
    private static final SkuSeriesIdImageUrlMap consultationSeriesImageUrls = new SkuSeriesIdImageUrlMap();
    private static final SkuSeriesIdLocalPathMap generalSeriesLocalPaths = new SkuSeriesIdLocalPathMap();
    private static final SkuSeriesIdLocalPathMap consultationSeriesLocalPaths = new SkuSeriesIdLocalPathMap();

    /**
     * Selects the cache folder passed to the download request and the shared id-to-path map that
     * downloads fill and getImagePath reads.
     */
    public enum Type
    {
        GENERAL("customer_info", generalIdPaths),
        CONSULTATION("consultation_customer", consultationIdPaths),
        ;

        private final String downloadFolder;
        private final IdLocalPathMap map;

        Type(final String downloadFolder, final IdLocalPathMap map)
        {
            this.downloadFolder = downloadFolder;
            this.map = map;
        }
    }

    /**
     * Starts one download per SKU, using sku.id as the key and sku.name as the image URI, and
     * returns at once. The future resolves with the shared type.map itself after the last download
     * has ended. A failed item adds no entry and calls callback.onFailure, so callers must look up
     * each id rather than assume every one is present.
     */
    public static ListenableFuture<IdLocalPathMap> downloadCustomerLogos(
            final Type type,
            final Collection<SkuInfo2> skus,
            final ConsultationModeUnit.DownloadCallback callback) {
        final SettableFuture future = SettableFuture.create();
        // Atomic so that completions arriving on different threads are all counted.
        final AtomicInteger counter = new AtomicInteger(0);
        // With no SKUs, no finally-callback would ever run, so the future has to be completed here
        // or it would never resolve.
        if (skus.isEmpty()) {
            future.set(type.map);
        }
        for (final SkuInfo2 sku : skus) {
            final YMKNetworkAPI.DownloadRequest request = new YMKNetworkAPI.DownloadRequest(sku.id, type.downloadFolder, URI.create(sku.name));
            new CachedFileDownloads.ResourceThumbnailDownload(request).fetchFile()
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            // This runs after either success or error, so each SKU is counted
                            // once. With 3 SKUs, the third one to finish, in any order, completes
                            // the future. doFinally acts after the subscriber's callbacks, so the
                            // last path is already in the map by then.
                            if (counter.incrementAndGet() == skus.size()) {
                                future.set(type.map);
                            }
                        }
                    })
                    .doOnError(new Consumer() {
                        @Override
                        public void accept(Object value) throws Exception {
                            callback.onFailure();
                        }
                    })
                    .subscribe(new Consumer() {
                               @Override
                               public void accept(Object value) throws Exception {
                                   onFileDownloaded((File) value);
                               }

                               public void onFileDownloaded(File file) throws Exception {
                                   Log.d("CustomerLogoFetcher", "download#success, id:" + sku.id + ", path:" + file.getPath());
                                   // Locks the same class monitor as the static synchronized
                                   // lookups, so getImagePath does not read the map in the middle
                                   // of a put.
                                   synchronized (CustomerLogoFetcher.class) {
                                       type.map.put(sku.id, file.getPath());
                                   }
                               }
                           },
                            new Consumer() {
                                @Override
                                public void accept(Object value) throws Exception {
                                    onDownloadError((Throwable) value);
                                }

                                public void onDownloadError(Throwable e) throws Exception {
                                    // Cancellation is logged without details; other errors log the
                                    // id and URL together with the exception.
                                    if (e instanceof CancellationException) {
                                        Log.e("CustomerLogoFetcher", "download#cancel");
                                    } else {
                                        Log.e("CustomerLogoFetcher", "download#error: id = " + sku.id + ", imgURL = " + sku.name, e);
                                    }
                                }
                            });
        }
        return future;
    }

    /**
     * Seeds the shared map from the encoded string only while the map is empty, so once any entry
     * exists the string is ignored even if it holds more ids. With the string 5|/a.png, asking for
     * id 7 returns the empty string. Holds the class lock also taken by the download callbacks.
     */
    public static synchronized String getImagePath(final Type type,
                                      final long id,
                                      final String idLocalPathsStr)
    {
        if (type.map.isEmpty()) {
            type.map.putAll(decodeIdLocalPathMap(idLocalPathsStr));
        }

        if (type.map.isEmpty() || !type.map.containsKey(id)) {
            Log.e("CustomerLogoFetcher", "can't getImagePath, id:" + id);
            return "";
        }

        return type.map.get(id);
    }

    /**
     * Writes each entry as key|path and joins entries with commas in HashMap iteration order. For
     * example, {5=/a.png, 7=/b.png} gives 5|/a.png,7|/b.png or the reverse order.
     * decodeIdLocalPathMap reads this format back.
     */
    public static String encodeIdLocalPathMap(final IdLocalPathMap idLocalPaths) {
        final Set<Long> keys = idLocalPaths.keySet();
        String encoded = "";
        for (final Long key : keys) {
            if (!encoded.isEmpty()) {
                encoded = encoded + ",";
            }
            encoded = encoded + key + "|" + idLocalPaths.get(key);
        }
        return encoded;
    }

    /**
     * Splits on commas, then on '|' (escaped because split takes a regex), and keeps the first two
     * parts. Any entry without both parts returns the shared EMPTY instance and drops the entries
     * parsed before it, so 5|/a.png,7 yields EMPTY. A non-numeric id makes Long.parseLong throw
     * NumberFormatException.
     */
    public static IdLocalPathMap decodeIdLocalPathMap(final String encodedStr) {
        final String[] customerInfoStr = encodedStr.split(",");
        if (customerInfoStr.length == 0) {
            return IdLocalPathMap.EMPTY;
        }
        final IdLocalPathMap map = new IdLocalPathMap();
        for (final String customerInfoEntry : customerInfoStr) {
            final String[] items = customerInfoEntry.split("\\|");
            if (items.length < 2) {
                return IdLocalPathMap.EMPTY;
            }
            map.put(Long.parseLong(items[0]), items[1]);
        }
        return map;
    }

    /**
     * A HashMap from id to local file path. EMPTY is a single shared instance that the decoder
     * returns for unusable input.
     */
    public static class IdLocalPathMap extends HashMap<Long, String>
    {
        public static final IdLocalPathMap EMPTY = new IdLocalPathMap();
    }

    /**
     * Works like downloadCustomerLogos but keys by label title and uses the label code as the
     * image URI. It also records title-to-URL pairs in type.urlMap and persists that map right
     * after starting the downloads, before any of them has finished. Failures are only logged, so
     * the future resolves with the shared type.map holding just the titles whose file arrived.
     */
    public static ListenableFuture<SkuSeriesIdLocalPathMap> downloadSeriesLogos(final SkuSeriesType type,
                                                                                 final Collection<SkuLabel> skuLabels) {
        final SettableFuture future = SettableFuture.create();
        final AtomicInteger counter = new AtomicInteger(0);
        // Same reason as in downloadCustomerLogos: with no labels, nothing else would complete the
        // future.
        if (skuLabels.isEmpty()) {
            future.set(type.map);
        }

        for (final SkuLabel customer : skuLabels) {
            type.urlMap.put(customer.getTitle(), customer.getCode());
            final YMKNetworkAPI.ThumbnailRequest request = new YMKNetworkAPI.ThumbnailRequest(customer.getTitle(), type.downloadFolder, URI.create(customer.getCode()));
            // retryWhen comes before doFinally, so all retries happen inside one counted download.
            // The counter moves only once the last attempt has succeeded or failed.
            new CachedFileDownloads.ThumbnailDownload(request).fetchFile()
                    .retryWhen(errors -> retrySeriesDownload(errors))
                    .doFinally(() -> countSeriesDownload(counter, skuLabels, future, type))
                    .subscribe((Consumer<File>) file -> onSeriesDownloaded(customer, type, file),
                            (Consumer<Throwable>) e -> onSeriesDownloadFailed(customer, e));
        }
        // Persists the whole accumulated url map, including titles from earlier calls, through the
        // setter the constant chooses.
        type.saveUrlMap(type.urlMap);
        return future;
    }

    // Retries a failed download up to three times, then passes the last error on.
    private static Publisher retrySeriesDownload(final Flowable errors) throws Exception {
        // zipWith pairs the n-th error with index n. flatMap turns indexes 0 to 2 into a
        // resubscription, and the fourth error, paired with 3, fails the download.
        return errors
                .zipWith(Arrays.asList(0, 1, 2, 3), (BiFunction<Throwable, Integer, Pair>) Pair::create)
                .flatMap((Function<Pair, Publisher>) pair -> shouldRetryDownload(pair));
    }

    /**
     * Example: the second failure arrives as (e, 1), and since 1 < 3, Flowable.just(0) makes
     * retryWhen subscribe to fetchFile again. The fourth failure arrives as (e, 3) and is emitted
     * as the error that reaches onSeriesDownloadFailed.
     */
    private static Publisher shouldRetryDownload(final Pair pair) throws Exception {
        return (pair.second != null && (Integer)pair.second < 3) ?
                Flowable.just(0) :
                Flowable.error((Throwable) Objects.requireNonNull(pair.first));
    }

    /**
     * Compares the counter to skuLabels.size() each time a download finishes, so the collection
     * must keep its size while downloads run.
     */
    private static void countSeriesDownload(AtomicInteger counter,
                                            Collection skuLabels,
                                            SettableFuture future,
                                            SkuSeriesType type) throws Exception {
        if (counter.incrementAndGet() == skuLabels.size()) {
            Log.d("CustomerLogoFetcher", "finish downloadSeriesLogos set map to future");
            future.set(type.map);
        }
    }

    /**
     * Synchronized on the class so the put does not interleave with getSkuSeriesImagePath. A later
     * download for the same title overwrites the earlier path.
     */
    private static synchronized void onSeriesDownloaded(SkuLabel customer,
                                           SkuSeriesType type,
                                           File file) throws Exception {
        Log.d("CustomerLogoFetcher", "download#success, series customer id:" + customer.getTitle() + ", path:" + file.getPath());
        type.map.put(customer.getTitle(), file.getPath());
    }

    private static void onSeriesDownloadFailed(SkuLabel customer, Throwable e) throws Exception {
        if (e instanceof CancellationException) {
            Log.e("CustomerLogoFetcher", "download#cancel");
        } else {
            Log.e("CustomerLogoFetcher", "download#error: series customer id = " + customer.getTitle() + ", imgURL = " + customer.getCode(), e);
        }
    }

    /**
     * Uses the same lazy seeding and empty-string fallback as getImagePath, keyed by series title
     * instead of a numeric id.
     */
    public static synchronized String getSkuSeriesImagePath(final SkuSeriesType type,
                                               final String seriesCustomerId,
                                               final String idLocalPathsStr)
    {
        if (type.map.isEmpty()) {
            type.map.putAll(decodeSkuSeriesLocalPathMap(idLocalPathsStr));
        }

        if (type.map.isEmpty() || !type.map.containsKey(seriesCustomerId)) {
            Log.e("CustomerLogoFetcher", "can't getSkuSeriesImagePath, id: " + seriesCustomerId);
            return "";
        }
        return type.map.get(seriesCustomerId);
    }

    /**
     * The downloaded series logo of vendor (series logos are keyed by their title), or "". The
     * stored maps hold the logos of the current region only.
     */
    public static String getLogoPath(final SkuSeriesType type, final String vendor, final String region) {
        // Consultation logos come from the quick-launch preference state and all others from
        // PreferenceHelper. That string matters only while the in-memory map is still empty.
        return getSkuSeriesImagePath(type, vendor, type == SkuSeriesType.CONSULTATION
                ? QuickLaunchPreferenceHelper.QuickLaunchState.getSkuSeriesLocalPathMap() : PreferenceHelper.getSkuSeriesLocalPathMap());
    }

    /**
     * Uses the same comma-joined key|value format as encodeIdLocalPathMap, with string keys.
     */
    public static String encodeSkuSeriesLocalPathMap(final SkuSeriesIdLocalPathMap seriesIdLocalPaths) {
        final Set<String> keys = seriesIdLocalPaths.keySet();
        String encoded = "";
        for (final String key : keys) {
            if (!encoded.isEmpty()) {
                encoded = encoded + ",";
            }
            encoded = encoded + key + "|" + seriesIdLocalPaths.get(key);
        }
        return encoded;
    }

    /**
     * Follows the same rules as decodeIdLocalPathMap, but the key stays a string, so no number
     * parsing can fail.
     */
    public static SkuSeriesIdLocalPathMap decodeSkuSeriesLocalPathMap(final String encodedStr) {
        final String[] customerInfoStr = encodedStr.split(",");
        if (customerInfoStr.length == 0) {
            return SkuSeriesIdLocalPathMap.EMPTY;
        }
        final SkuSeriesIdLocalPathMap map = new SkuSeriesIdLocalPathMap();
        for (final String customerInfoEntry : customerInfoStr) {
            final String[] items = customerInfoEntry.split("\\|");
            if (items.length < 2) {
                return SkuSeriesIdLocalPathMap.EMPTY;
            }
            map.put(items[0], items[1]);
        }
        return map;
    }

    /**
     * Bundles the download folder with the shared url and path maps for one kind of series logo.
     * Each constant overrides saveUrlMap to write the encoded url map to its own preference store.
     */
    public enum SkuSeriesType
    {
        GENERAL("series_customer_info", generalSeriesImageUrls, generalSeriesLocalPaths) {
            @Override
            public void saveUrlMap(final SkuSeriesIdImageUrlMap urlMap) {
                PreferenceHelper.setSeriesLogoMap(encodeSkuSeriesImageUrlMap(urlMap));
            }
        },
        CONSULTATION("series_consultation_customer", consultationSeriesImageUrls, consultationSeriesLocalPaths) {
            @Override
            public void saveUrlMap(final SkuSeriesIdImageUrlMap urlMap) {
                QuickLaunchPreferenceHelper.QuickLaunchState.setSeriesLogoMap(encodeSkuSeriesImageUrlMap(urlMap));
            }
        },
        ;

        private final String downloadFolder;
        private final SkuSeriesIdImageUrlMap urlMap;
        private final SkuSeriesIdLocalPathMap map;

        SkuSeriesType(final String downloadFolder, final SkuSeriesIdImageUrlMap urlMap, final SkuSeriesIdLocalPathMap map)
        {
            this.downloadFolder = downloadFolder;
            this.urlMap = urlMap;
            this.map = map;
        }

        public abstract void saveUrlMap(final SkuSeriesIdImageUrlMap seriesIdImageUrls);
    }

    public static class SkuSeriesIdLocalPathMap extends HashMap<String, String>
    {
        public static final SkuSeriesIdLocalPathMap EMPTY = new SkuSeriesIdLocalPathMap();
    }

    /**
     * Writes title|url pairs joined by commas. decodeSkuSeriesImageUrlMap reads them back with the
     * same splitting rules.
     */
    public static String encodeSkuSeriesImageUrlMap(final SkuSeriesIdImageUrlMap customerLogoUrls) {
        final Set<String> keys = customerLogoUrls.keySet();
        String encoded = "";
        for (final String key : keys) {
            if (!encoded.isEmpty()) {
                encoded = encoded + ",";
            }
            encoded = encoded + key + "|" + customerLogoUrls.get(key);
        }
        return encoded;
    }

    public static SkuSeriesIdImageUrlMap decodeSkuSeriesImageUrlMap(final String encodedStr) {
        final String[] customerInfoStr = encodedStr.split(",");
        if (customerInfoStr.length == 0) {
            return SkuSeriesIdImageUrlMap.EMPTY;
        }
        final SkuSeriesIdImageUrlMap map = new SkuSeriesIdImageUrlMap();
        for (final String customerInfoEntry : customerInfoStr) {
            final String[] items = customerInfoEntry.split("\\|");
            if (items.length < 2) {
                return SkuSeriesIdImageUrlMap.EMPTY;
            }
            map.put(items[0], items[1]);
        }
        return map;
    }

    public static class SkuSeriesIdImageUrlMap extends HashMap<String, String>
    {
        public static final SkuSeriesIdImageUrlMap EMPTY = new SkuSeriesIdImageUrlMap();
    }

    /**
     * Builds a lazy Single: nothing runs until it is subscribed, and each subscription iterates
     * skuMetadataList again. The list itself is checked for null at call time, so a null argument
     * fails immediately rather than on subscribe.
     */
    public static Single<CustomerInfoResponse> fetchLogoResponses(final Iterable<SkuMetadata> skuMetadataList) {
        Objects.requireNonNull(skuMetadataList);

        return Single.fromCallable(new Callable<Collection<String>>() {
            @Override
            public Collection<String> call() throws Exception {
                return collectCustomerIds();
            }

            public Collection<String> collectCustomerIds() throws Exception {
                // A HashSet, so a customer shared by many SKUs is requested only once. SKUs whose
                // source customer id is null or empty are skipped.
                Collection<String> ids = new HashSet<>();
                for (SkuMetadata metadata : skuMetadataList) {
                    if (!TextUtils.isEmpty(metadata.getSourceCustomerId())) {
                        ids.add(metadata.getSourceCustomerId());
                    }
                }
                return ids;
            }
        }).flatMap(new Function<Collection<String>, SingleSource<CustomerInfoResponse>>() {
            @Override
            public SingleSource<CustomerInfoResponse> apply(Collection<String> customers) throws Exception {
                return fetchCustomerInfos(customers);
            }

            public SingleSource<CustomerInfoResponse> fetchCustomerInfos(Collection<String> customerIds) throws Exception {
                // With no customer ids, an empty response is returned without any network call;
                // otherwise the MakeupApi request is made for the collected ids.
                return CollectionUtils.isEmpty(customerIds) ? Single.just(CustomerInfoResponse.createEmpty()) : new MakeupApi.FetchCollectionResult(customerIds).toObservable();
            }
        });
    }
}
