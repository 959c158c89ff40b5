/*
 * Implements the generic metadata query. SKU trees are fetched for each SKU type one after another
 * and concatenated, then split into blocks of up to 30, and each block's metadata is fetched in
 * turn. The results are flattened into one list and turned into a SkuCacheResult that carries a
 * forced-refresh flag and the cached ids to mark deleted. A failed tree or block request counts as
 * empty so the rest still loads, but a CancellationException from any cancel check is rethrown and
 * ends the whole query.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.ChunkIterator;
import com.pf.common.utility.Exceptions;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku.SkuTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

final class SkuMetadataQuery {

    /**
     * Used by querySkuIds, so tree fetching there cannot be canceled.
     */
    private static final CancelableSku NEVER_CANCELED = new CancelableSku() {
        @Override
        public boolean isCanceled() {
            return false;
        }
    };

    /**
     * concatMap keeps the blocks sequential and in order. flatMapIterable with identity flattens
     * each block's metadata collection, and toList gathers everything for buildUpdateResult.
     */
    static Single<SkuCacheTasks.SkuCacheResult> queryAllSkuTrees(final RequestSkuTask.RequestSettings settings, final CancelableSku cancelable) {
        return querySkuTrees(settings, cancelable)
                .toObservable()
                .map((list) -> splitIntoBlocks(cancelable, list))
                .concatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Collection, ObservableSource>) (collection) -> queryBlocks(settings, cancelable, collection)))
                .flatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .toList()
                .map((list) -> buildUpdateResult(cancelable, settings, (List) list));
    }

    /**
     * Each block is a subList view of the tree list, not a copy. A cancel request made before
     * splitting ends the query here.
     */
    private static Collection splitIntoBlocks(CancelableSku cancelable, List list) throws Exception {
        ConsultationModeUnit.log("SkuManager", "get all sku tree from server, prepare block iterator for query metadata");
        checkCanceled(cancelable);
        // metadata is queried in blocks of at most 30 skus
        Iterator<ChunkIterator.Chunk> chunks = new ChunkIterator(list.size(), 30);
        Collection collection = new ArrayList();
        while (chunks.hasNext()) {
            ChunkIterator.Chunk chunk = chunks.next();
            collection.add(list.subList(chunk.start, chunk.end));
        }
        ConsultationModeUnit.log("SkuManager", "get all sku tree from server, finish prepare block iterator for query metadata");
        return collection;
    }

    private static ObservableSource queryBlocks(RequestSkuTask.RequestSettings settings, CancelableSku cancelable, Collection collection) throws Exception {
        return Observable.fromIterable(collection).concatMap((io.reactivex.functions.Function<List, ObservableSource>) (list) -> queryMetadata(settings, cancelable, list));
    }

    private static ObservableSource queryMetadata(RequestSkuTask.RequestSettings settings, CancelableSku cancelable, List list) throws Exception {
        return requestSkuMetadata(list, settings, cancelable).toObservable();
    }

    /**
     * Example of filter ids: cached ids A, B and C for the language, with fetched metadata A and
     * sticker id C, give B, which processUpdate then marks deleted. A consultation expiry forces a
     * refresh even when checkLanguageChange is false.
     */
    private static SkuCacheTasks.SkuCacheResult buildUpdateResult(CancelableSku cancelable, RequestSkuTask.RequestSettings settings, List list) throws Exception {
        ConsultationModeUnit.log("SkuManager", "get sku metadata from server finish, begin update cache");
        checkCanceled(cancelable);
        SkuCacheTasks.SkuCacheBuilder builder = new SkuCacheTasks.SkuCacheBuilder(list);
        ConsultationModeUnit.log("SkuManager", "check sku language and consultation status");
        if ((settings.checkLanguageChange && SkuMetadataManager.isLanguageChanged(Collections.singleton(settings.language))) || SkuMetadataManager.isConsultationExpired()) {
            ConsultationModeUnit.log("SkuManager", "sku language changed or consultation expired, evict all sku cache");
            builder.markForcedRefresh();
        }
        ConsultationModeUnit.log("SkuManager", "start finding updated skus");
        final Collection<String> skuIds = SkuMetadataManager.getSkuIds(settings.language);
        final Collection stickerIds = (Collection) PanelDataCenter.stickerIds().get();
        Collection<String> allSkuIds = Collections2.transform(list, SkuMetadata::getSkuGuid);

        // Collections2.filter returns a lazy view that is evaluated each time it is read.
        // processUpdate copies it once into an ImmutableList.
        builder.withFilterIds(Collections2.filter(skuIds, s -> isNewSku(allSkuIds, stickerIds, s)));
        ConsultationModeUnit.log("SkuManager", "finish finding updated skus");
        return builder.build();
    }

    /**
     * True for a cached id that is missing from both the fetched GUIDs and the sticker ids.
     */
    private static boolean isNewSku(Collection allSkuIds, Collection stickerIds, String skuId) {
        return  !allSkuIds.contains(skuId) && !stickerIds.contains(skuId);
    }

    /**
     * Returns only the GUIDs of all tree items across every type. A failure for one type
     * contributes nothing rather than failing the Single.
     */
    static Single<Collection<String>> querySkuIds(RequestSkuTask.RequestSettings settings) {
        return querySkuTrees(settings, NEVER_CANCELED).map((list) -> extractSkuIds(list));
    }

    /**
     * A null tree item makes checkNotNull throw when the lazy view is read.
     */
    private static Collection extractSkuIds(List list) throws Exception {
        return Collections2.transform(list, new Function() {
            public String toSkuId(SkuTreeResponse.SkuItem item) {
                return Preconditions2.checkNotNull(item).getSkuGuid();
            }

            @Override
            public Object apply(Object o) {
                return toSkuId((SkuTreeResponse.SkuItem) o);
            }
        });
    }

    /**
     * Types are requested one at a time, in the order getSkuTypes gives them, and the per-type
     * lists are concatenated into one list.
     */
    private static Single<List<SkuTreeResponse.SkuItem>> querySkuTrees(RequestSkuTask.RequestSettings settings, CancelableSku cancelableSku) {
        return Observable
                .fromIterable(SkuManager2.getSkuTypes())
                .concatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String, ObservableSource>) (skuType) -> requestSkuTree(settings, cancelableSku, skuType)))
                .flatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .toList();
    }

    /**
     * The cancel check inside map throws a CancellationException, which reaches onErrorReturn and
     * is rethrown there. Cancellation is therefore not swallowed like other errors.
     */
    private static ObservableSource requestSkuTree(RequestSkuTask.RequestSettings settings, CancelableSku cancelableSku, String skuType) throws Exception {
        return querySkuTreeByType(skuType, settings)
                .toObservable()
                .map((response) -> extractSkus(cancelableSku, response))
                .onErrorReturn((e) -> onSkuTreeError(e));
    }

    private static List extractSkus(CancelableSku cancelable, SkuTreeResponse response) throws Exception {
        ConsultationModeUnit.log("SkuManager", " get sku tree returned with response");
        checkCanceled(cancelable);

        return response.getSkus();
    }

    /**
     * Any error other than cancellation yields an empty list for this type, so the type simply
     * contributes no SKUs.
     */
    private static List onSkuTreeError(Throwable e) throws Exception {
        rethrowCancellation(e);
        ConsultationModeUnit.log("SkuManager", " get sku tree failed, return empty collection", e);
        return Collections.emptyList();
    }

    /**
     * Each tree request uses the request's priority and the REFRESH_WHEN_EXPIRED cache strategy,
     * keyed by the SKU type together with the settings.
     */
    private static Single<SkuTreeResponse> querySkuTreeByType(String skuType, RequestSkuTask.RequestSettings settings) {
        ConsultationModeUnit.log("SkuManager", "querySkuTreeByType type=" + skuType + ", brandId=" + settings.brandId + ", secretIds=" + settings.secretIds + ", priority=" + settings.priority);
        MakeupApi.FetchSkuMetadataByKey key = new MakeupApi.FetchSkuMetadataByKey(skuType, settings);
        return key
                .setPriority(settings.priority)
                .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                .toObservable();
    }

    /**
     * Copies the request settings with skuIds replaced by this block's GUIDs, leaves every other
     * setting as it was, and fetches the block's metadata. Example: a block of 30 tree items
     * yields one request whose settings list those 30 GUIDs.
     */
    private static Single<Collection<SkuMetadata>> requestSkuMetadata(Collection<SkuTreeResponse.SkuItem> collection, RequestSkuTask.RequestSettings settings, final CancelableSku cancelable) {
        RequestSkuTask.RequestSettings querySettings = new RequestSkuTask.RequestSettings.RequestSettingsBuilder(settings).setSkuIds(Collections2.transform(collection, new Function() {
            public String toSkuId(SkuTreeResponse.SkuItem item) {
                return Preconditions2.checkNotNull(item).getSkuGuid();
            }

            @Override
            public Object apply(Object o) {
                return toSkuId((SkuTreeResponse.SkuItem) o);
            }
        })).build();
        ConsultationModeUnit.log("SkuManager", "begin query sku " + collection + " metadata from server with priority " + querySettings.priority);
        return new MakeupApi.FetchSkuMetadataCollection(querySettings, collection)
                .setPriority(querySettings.priority)
                .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                .toObservable()
                .map((metadata) -> onMetadataSuccess(cancelable, metadata))
                .onErrorReturn((e) -> onMetadataError(e));
    }

    private static Collection<SkuMetadata> onMetadataSuccess(CancelableSku cancelable, Collection<SkuMetadata> collection) throws Exception {
        ConsultationModeUnit.log("SkuManager", "get skumetadata from server success");
        checkCanceled(cancelable);
        return collection;
    }

    /**
     * A failed block yields an empty collection so the other blocks still contribute. Only a
     * CancellationException escapes.
     */
    private static Collection<SkuMetadata> onMetadataError(Throwable e) throws Exception {
        rethrowCancellation(e);
        ConsultationModeUnit.log("SkuManager", "get sku metadata failed, return empty collection");
        return Collections.emptyList();
    }

    /**
     * Throws an unchecked CancellationException so the Rx chain errors out.
     * RequestSkuTask.isCanceled also reports the manager's ignore flag in the generic flow.
     */
    private static void checkCanceled(CancelableSku cancelable) {
        if (cancelable.isCanceled()) {
            ConsultationModeUnit.log("SkuManager", "Cancel reuqest generic sku");
            throw new CancellationException();
        }
    }

    /**
     * The result of Exceptions.propagate is thrown, so a cancellation leaves the onErrorReturn
     * handler as an error. Other throwables return normally to the caller.
     */
    private static void rethrowCancellation(Throwable e) {
        if (e instanceof CancellationException) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Saves the status response before the brand status update. SkuLogoDownloader calls this after
     * each query, whether it succeeded or failed.
     */
    static void updateSkuStatusCache(ApiResponse statusResponse) {
        ConsultationModeUnit.log("SkuManager", "update sku status cache");
        SkuMetadataManager.saveSkuStatus(statusResponse);

        ConsultationModeUnit.log("SkuManager", "update brand sku status cache");
        SkuMetadataManager.updateBrandSkuStatus(statusResponse);

        ConsultationModeUnit.log("SkuManager", "finish query generic sku metadata flow, return result");
    }
}
