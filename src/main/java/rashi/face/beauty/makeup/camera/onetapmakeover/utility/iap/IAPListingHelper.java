/*
 * Builds listing views of makeup collections for the UI. Panel listings are decoded from stored
 * collection infos, supported panel ids come from PanelDataCenter, and the merged listing combines
 * the in-place cache with the promotion collections. CombinedListing pairs payloads with a
 * GUID-to-metadata map, and ListingItem wraps one payload with a mutable selected flag.
 * getStoredMetadata decodes a single metadata entry from a JSON map kept in preferences.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2.CollectionInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopItem;

public final class IAPListingHelper
{
    static class CombinedListing
    {
        private final Collection<IAPWebStoreHelper.Payload> payloads;
        private final Map<String, MakeupItemMetadata> metadataMap;

        /**
         * Keeps the given references without copying, so a live view passed in stays live.
         */
        CombinedListing(@Nonnull Collection<IAPWebStoreHelper.Payload> payloads, @Nonnull Map<String, MakeupItemMetadata> metadataMap)
        {
            this.payloads = payloads;
            this.metadataMap = metadataMap;
        }

        Collection<IAPWebStoreHelper.Payload> getPayloads()
        {
            return payloads;
        }

        Map<String, MakeupItemMetadata> getMetadataMap()
        {
            return metadataMap;
        }
    }

    public static final class ListingItem
    {
        private final IAPWebStoreHelper.Payload payload;
        /**
         * The only mutable state, which UI code toggles through setSelected.
         */
        private boolean selected;

        ListingItem(@Nonnull IAPWebStoreHelper.Payload payload, boolean selected)
        {
            this.payload = payload;
            this.selected = selected;
        }

        public IAPWebStoreHelper.Payload getPayload()
        {
            return payload;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }
    }

    /**
     * Decodes each collection info's metadata JSON into a Payload, uses its read flag as the
     * selected flag, and reverses the order, on the io scheduler. For example, infos [A, B, C]
     * become items [C, B, A].
     */
    @Nonnull
    public static Single<Collection<ListingItem>> getPanelListings()
    {
        return PanelDataCenter.getCollectionInfos().observeOn(Schedulers.io())
                .map(collectionInfoCollection -> toPayloadItems(collectionInfoCollection))
                .map(payloadItems -> reverseList(payloadItems));
    }

    private static List<ListingItem> toPayloadItems(Collection<CollectionInfo> collectionInfoCollection) throws Exception {
        List<ListingItem> items = Lists.newArrayList();
        for (CollectionInfo collectionInfo : collectionInfoCollection) {
            IAPWebStoreHelper.Payload payload = JsonUtils.GSON.fromJson(collectionInfo.getCollectionMeta(), IAPWebStoreHelper.Payload.class);
            items.add(new ListingItem(payload, collectionInfo.isRead()));
        }
        return items;
    }

    private static Collection<ListingItem> reverseList(List<ListingItem> items) throws Exception {
        // Copies first because Lists.reverse returns a view over its argument.
        return Lists.reverse(Lists.newArrayList(items));
    }

    @Nonnull
    public static Single<Boolean> isPanelAvailable(@Nonnull String panelGuid)
    {
        return PanelDataCenter.isPanelAvailable(panelGuid);
    }

    @Nonnull
    public static Single<Collection<String>> getSupportedPanels(List<PanelDataCenter.SupportMode> supportMode)
    {
        // Runs the premium-makeup look query on the database scheduler, then reverses the ids it
        // returns.
        return Single.fromCallable((Callable<Collection<String>>) () -> fetchSupportedPanels(supportMode))
                .subscribeOn(YmkDatabase.scheduler)
                .map(collection -> reverseCollection((Collection<String>)collection));
    }

    @Nonnull
    private static Collection<String> fetchSupportedPanels(List<PanelDataCenter.SupportMode> supportMode) throws Exception {
        return PanelDataCenter.getLookIds(Collections.singletonList(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM), supportMode);
    }

    private static Collection<String> reverseCollection(Collection<String> sourceTypes) throws Exception {
        return Lists.reverse(Lists.newArrayList(sourceTypes));
    }

    /**
     * Ordered as natural promotions, then costume promotions, then promotion collection items. The
     * lazy views are evaluated during addAll, so the returned list is a fixed snapshot.
     */
    public static List<ListingItem> getAllListings()
    {
        List<ListingItem> all = new ArrayList<>();
        all.addAll(IAPInplaceHelper.getPromotedListings(ShopItem.PromotionPlace.PROMOTE_NATURAL));
        all.addAll(IAPInplaceHelper.getPromotedListings(ShopItem.PromotionPlace.PROMOTE_COSTUME));
        all.addAll(IAPPromotionHelper.getCollectionItems());
        return all;
    }

    /**
     * Payloads are concatenated without removing duplicates. For metadata, the promotion entries
     * overwrite in-place ones with the same GUID, because they are added second.
     */
    static CombinedListing buildCombinedListing()
    {
        IAPListingHelper.CombinedListing inplaceListing = IAPInplaceHelper.buildListing();
        IAPListingHelper.CombinedListing collectionListing = IAPPromotionHelper.getCachedCollections();

        List<IAPWebStoreHelper.Payload> payloads = new ArrayList<>();
        Map<String, MakeupItemMetadata> metadataMap = new HashMap<>();

        payloads.addAll(inplaceListing.getPayloads());
        payloads.addAll(collectionListing.getPayloads());

        metadataMap.putAll(inplaceListing.getMetadataMap());
        metadataMap.putAll(collectionListing.getMetadataMap());

        return new CombinedListing(payloads, metadataMap);
    }

    /**
     * The preference holds a JSON object mapping GUID to metadata JSON text. A missing map, a
     * missing GUID or a parse failure all yield MakeupItemMetadata.EMPTY.
     */
    @Nonnull
    public static MakeupItemMetadata getStoredMetadata(String guid)
    {
        String metadataMapJson = PreferenceHelper.getMakeupMetadataMapJson();

        TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>() {};
        Map<String, String> metadataMap = JsonUtils.GSON.fromJson(metadataMapJson, type.getType());
        if (metadataMap != null) {
            String metadataJson = metadataMap.get(guid);
            if (metadataJson != null) {
                try {
                    JSONObject json = new JSONObject(metadataJson);
                    return new MakeupItemMetadata(json);
                }
                catch (JSONException | ParseException e) {
                    Log.e("IAPListingHelper", "", e);
                }
            }
        }

        return MakeupItemMetadata.EMPTY;
    }
}
