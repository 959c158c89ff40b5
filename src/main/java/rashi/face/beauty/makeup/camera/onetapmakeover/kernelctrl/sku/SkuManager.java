package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.ConsultationKeyProvider;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.Observable;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuStyle;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.CustomerLogoFetcher;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

/**
 * Provides sku metadata and sku info from the sku cache.
 */
public class SkuManager {

    /** The SKU GUID of an item of no SKU (a panel's "none" entry). */
    public static final String NO_SKU = "";

    /**
     * Every lookup goes through this cache; this class keeps no sku state of its own.
     */
    private final SkuCache.TypeCache repository;

    /**
     * Fails fast on a null repository, so later lookups never hit a null field.
     */
    SkuManager(SkuCache.TypeCache repository) {
        this.repository = Objects.requireNonNull(repository);
    }

    /** The app's SKU cache, over the SKU settings that SkuManager2 keeps. */
    private static final SkuCache CACHE = new SkuCache(SkuManager2.getInstance());

    /** The manager of the SKUs cached for the current consultation key. */
    public static SkuManager getInstance() {
        return new SkuManager(CACHE.getOrCreateTypeCache(ConsultationKeyProvider.currentKey()));
    }

    /** Drops the SKUs cached for every consultation key, cancelling their downloads. */
    public static void clearCache() {
        CACHE.clearAll();
        LOCAL_SKU_KEYS.clear();
    }

    /** The consultation keys whose stored (local) SKUs were put in their cache by initLocalSku. */
    private static final Set<String> LOCAL_SKU_KEYS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Whether the SKUs stored in the database for the current key are in the cache. */
    public boolean isLocalSkuReady() {
        return LOCAL_SKU_KEYS.contains(ConsultationKeyProvider.currentKey());
    }

    /**
     * Puts the valid SKUs stored for the key (its SKU language) in the key's cache: those of the
     * type first, then those of every other SKU type; the key's local SKUs are then ready.
     */
    public Completable initLocalSku(String type, String key) {
        return Completable.fromAction(() -> {
            SkuCache.TypeCache cache = CACHE.getOrCreateTypeCache(key);
            for (SkuMetadata sku : SkuMetadataManager.getValidSkus(skuTypes(type), key)) {
                cache.cacheSkuInfo(SkuManager2.withCurrentKey(sku, key));
            }
            LOCAL_SKU_KEYS.add(key);
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /**
     * When no valid SKU is stored for the key (its SKU language), the generic SKU download: the SKUs
     * the status answer lists are queried, stored (for the region, which is first taken from the
     * account or the device where none is set) and their files downloaded; a failed download leaves
     * none.
     */
    public Completable downloadWhenNoneStored(String type, String key) {
        return Completable.defer(() -> SkuMetadataManager.getValidSkus(skuTypes(type), key).isEmpty()
                ? Completable.fromAction(RegionUtils::initRegionFromAccount).andThen(new MakeupApi.FetchDefaultVersion().toObservable()
                        .flatMapObservable(status -> SkuManager2.getInstance().download(status,
                                new SkuConfig.SkuRequestBuilder().setKey(key).setLanguage(key).setPriority(NetworkTaskManager.TaskPriority.LOW).build()))
                        .ignoreElements())
                        .onErrorComplete()
                : Completable.complete())
                .subscribeOn(YmkDatabase.scheduler);
    }

    /** The type, then every other SKU type. */
    private static List<String> skuTypes(String type) {
        List<String> types = new ArrayList<>();
        types.add(type);
        for (String skuType : SkuManager2.getSkuTypes()) {
            if (!types.contains(skuType)) {
                types.add(skuType);
            }
        }
        return types;
    }

    /**
     * Queries the SKU's metadata (SkuManager2.getSkus over its GUID, which puts it in the current
     * key's cache) and downloads its files (SkuManager2.downloadSkus); the result is the SKU's GUID,
     * or the error the query or download ended with.
     */
    public Observable<SkuResult<String>> querySku(SkuConfig config, String skuGuid) {
        return SkuManager2.getInstance().getSkus(Collections.singletonList(skuGuid), config)
                .flatMapObservable(result -> {
                    if (!result.isPresent()) {
                        return Observable.just(new SkuResult<String>(result.getError()));
                    }
                    return SkuManager2.getInstance().downloadSkus(result.get(), config);
                });
    }

    /** Puts the SKUs (a query's answer) in the current key's cache; the SKUs. */
    Collection<SkuMetadata> cacheSkus(Collection<SkuMetadata> skus) {
        String key = ConsultationKeyProvider.currentKey();
        for (SkuMetadata sku : skus) {
            repository.cacheSkuInfo(SkuManager2.withCurrentKey(sku, key));
        }
        return skus;
    }

    /** Cancels the running SKU downloads of the current key's cache. */
    public void cancelAllDownloads() {
        repository.cancelAllDownloads();
    }

    /** Drops the current key's cached SKUs and downloads. */
    public void clearAll() {
        repository.clear();
    }

    /**
     * Never forces an update; it is the same as passing false.
     */
    public SkuMetadata getMetadata(String skuGuid) {
        return getMetadata(skuGuid, false);
    }

    /**
     * @param forceUpdate force update
     */
    public SkuMetadata getMetadata(String skuGuid, boolean forceUpdate) {
        return repository.getSkuMetadata(skuGuid, forceUpdate);
    }

    /**
     * @param type the type of this value
     * @param guid the guid of this value
     * @param lang the language this value(guid) bound to
     * @return sku which contains the entry which has given guid and type, language
     */
    public SkuMetadata findMetadataByName(String type, String guid, Collection<String> lang) {
        return repository.findSkuByEntry(type, guid, lang);
    }


    /**
     * @param skuGuid sku guid
     * @param itemGuid sub item guid
     * @return null not found
     */
    public SkuMetadata.Item findSkuTag(String skuGuid, String itemGuid, boolean forceUpdate) {
        SkuMetadata metadata = repository.getSkuMetadata(skuGuid, forceUpdate);
        // The EMPTY_METADATA sentinel is compared by identity, so only that exact instance counts
        // as not found.
        if (metadata == SkuManager2.EMPTY_METADATA) {
            return null;
        }

        // The first item whose guid equals itemGuid wins. A null itemGuid never matches, so null
        // is returned.
        for (SkuMetadata.Item item : metadata.getVisibleItems()) {
            if (item.getItemGuid().equals(itemGuid)) {
                return item;
            }
        }

        return null;
    }


    /**
     * @param skuGuid sku guid
     * @param subItemGuid sub item guid
     * @return data return null if not found
     */
    public SkuMetadata.SubItem2 findSkuItem(String skuGuid, String subItemGuid, boolean forceUpdate) {
        SkuMetadata metadata = repository.getSkuMetadata(skuGuid, forceUpdate);
        if (metadata == SkuManager2.EMPTY_METADATA) {
            return null;
        }

        // Same rule as findSkuTag: first matching sub item, or null when the sku or the sub item
        // is absent.
        for (SkuMetadata.SubItem2 subItem : metadata.getVisibleSubItems()) {
            if (subItem.getSubItemGuid().equals(subItemGuid)) {
                return subItem;
            }
        }
        return null;
    }

    /**
     * @param guid Any SKU guid.
     * @return Returns SKU info name, null if the sku info does not exist
     */
    public String getSkuName(String guid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(guid, forceUpdate);
        return info != null ? info.getName() : null;
    }

    /**
     * @return null if it is missing
     * @see #getSkuName(String, boolean)
     */
    public String getSkuDescription(String skuGuid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getDescription() : null;
    }


    public String getSkuSubtitle(String skuGuid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getSubtitle() : null;
    }

    public PanelDataCenter.LegacyXmlTemplate getPanelCategory(String skuGuid, boolean downloadIfMissing) {
        SkuInfo info = repository.getSkuInfo(skuGuid, downloadIfMissing);
        return info != null ? info.getPanelCategory() : null;
    }

    /**
     * @return null if it is missing
     */
    public String getSkuIconUrl(String guid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(guid, forceUpdate);
        return info != null ? info.getIconUrl() : null;
    }

    /**
     * @param guid        skuGuid
     */
    public String getSkuImageUrl(String guid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(guid, forceUpdate);
        return info != null ? info.getImageUrl() : null;
    }

    /**
     * @param guid        skuGuid
     */
    public String getSkuThumbUrl(String guid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(guid, forceUpdate);
        return info != null ? info.getThumbUrl() : null;
    }

    /**
     * @return null if it is missing
     */
    public String getSkuBadgeUrl(String skuGuid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getBadgeUrl() : null;
    }

    public PanelDataCenter.LegacyXmlTemplate getSkuPanelType(String skuGuid, boolean downloadIfMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, downloadIfMissing);
        return skuInfo != null ? skuInfo.getPanelType() : null;
    }

    public PanelDataCenter.LegacyXmlTemplate getSkuLayoutType(String skuGuid, boolean downloadIfMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, downloadIfMissing);
        return skuInfo != null ? skuInfo.getLayoutType() : null;
    }

    /**
     * Unlike the getters above, a missing sku yields an empty string here, not null. The text
     * getters below follow the same rule.
     */
    public String getSkuLabel(String skuGuid, boolean downLoadMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, downLoadMissing);
        return skuInfo != null ? skuInfo.getLabel() : "";
    }


    /**
     * Returns the custom name if set, else the display name.
     */
    public String getSkuDisplayName(String skuGuid, boolean forceUpdate) {
        // TextUtils.isEmpty treats null and "" alike, so an empty custom name falls back to the
        // display name.
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        if (info != null) {
            return !TextUtils.isEmpty(info.getCustomName()) ? info.getCustomName() : info.getDisplayName();
        }
        return "";
    }


    /**
     * True only when the sku exists and has a non-empty custom name. This matches the fallback
     * rule in getSkuDisplayName.
     */
    public boolean hasCustomName(String skuGuid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null && !TextUtils.isEmpty(info.getCustomName());
    }

    public String getCustomOrDefaultName(String skuGuid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        if (info != null) {
            return !TextUtils.isEmpty(info.getCustomName()) ? info.getCustomName() : info.getDefaultName();
        }
        return "";
    }

    public String getSkuDetail(String guid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(guid, forceUpdate);
        return info != null ? info.getDetail() : "";
    }

    public String getSkuAttribute(String skuGuid, String linkKey, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getAttribute(linkKey) : "";
    }

    public String getSkuAttributeSecondary(String skuGuid, String linkKey, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getSecondaryAttribute(linkKey) : "";
    }


    public String getSkuTitle(String skuGuid, boolean forceUpdate) {
        // Perfect style guids return a fixed string before the repository is asked, so no lookup
        // or update happens for them.
        if (SkuManager2.isPerfectStyle(skuGuid)) {
            return Globals.getAppContext().getString(R.string.common_perfect_style);
        }
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getTitle() : "";
    }

    public String getSkuSubtitleText(String skuGuid, boolean forceUpdate) {
        if (SkuManager2.isPerfectStyle(skuGuid)) {
            return Globals.getAppContext().getString(R.string.common_perfect_style);
        }
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getSubtitleText() : "";
    }

    public String getSkuValue(String skuGuid, String nameKey, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getValue(nameKey) : "";
    }

    public String getSkuValueByKey(String skuGuid, String key, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getValueByKey(key) : "";
    }

    public String getSkuValueByName(String skuGuid, String name, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getValueByName(name) : "";
    }

    /**
     * The custom name wins when it is non-empty; otherwise the display text is used.
     */
    public String getSkuDisplayText(String skuGuid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? (!TextUtils.isEmpty(info.getCustomName()) ? info.getCustomName() : info.getDisplayText()) : "";
    }

    public SkuInfo.ButtonAction getButtonAction(String skuGuid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        // A missing sku gives UNDEFINED, so callers never receive null.
        return info != null ? info.getButtonAction() : SkuInfo.ButtonAction.UNDEFINED;
    }

    public SkuInfo.ButtonImage getButtonImage(String skuGuid, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null ? info.getButtonImage() : SkuInfo.ButtonImage.UNDEFINED;
    }

    public boolean hasSkuFlag(String skuGuid, String linkKey, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null && info.hasFlag(linkKey);
    }

    public boolean hasSkuFeature(String skuGuid, String feature, boolean forceUpdate) {
        SkuInfo info = repository.getSkuInfo(skuGuid, forceUpdate);
        return info != null && info.hasFeature(feature);
    }

    public boolean isSkuAvailable(String guid, boolean forceUpdate) {
        // Available means only that SkuInfo exists; metadata is not consulted.
        return repository.getSkuInfo(guid, forceUpdate) != null;
    }

    /**
     * @param filter filter
     * @return List of SkuMetadata matching the filter
     */
    public List<SkuMetadata> getSkusWithFilter(SkuFilterSetting filter) {
        List<SkuMetadata> metadataList = new ArrayList<>();
        List<SkuMetadata> metadatasFound = repository.getReadySkuMetadatas(filter.type, true, filter.subTypes);
        // guidOf maps null entries to a fixed name, so building this log text does not throw.
        ConsultationModeUnit.logTestMessage("SkuManager", "[getSkusWithFilter] all skus in type " + filter.type + " is " + Collections2.transform(metadatasFound, SkuManager::guidOf));
        ConsultationModeUnit.logTestMessage("SkuManager", "[getSkusWithFilter] setting support mode " + filter.skuSupportedModes + " white list " +
                filter.whiteList + " includeNonDeletedSkus " + filter.includeNonDeletedSkus + " useOnlyWhiteListSkus " + filter.useOnlyWhiteListSkus);
        // Checks run in order: supported mode, then items and collection type, then the white
        // list. A white-listed sku is kept even when it is deleted or useOnlyWhiteListSkus is set,
        // but only if it passed the first two checks.
        for (SkuMetadata metadata : metadatasFound) {
            SupportedMode skuMetadataCategory = SupportedMode.of(metadata);
            if (!filter.skuSupportedModes.contains(skuMetadataCategory)) {
                ConsultationModeUnit.logTestMessage("SkuManager", "[getSkusWithFilter] " + metadata.getSkuGuid() + " is filtered by " +
                        "SupportedMode, its SupportedMode=" + skuMetadataCategory);
                continue;
            }

            // For example, a MAKEUP_COLLECTION sku with items is kept only when useOnlyReadySkus
            // is true. A sku with no items is always dropped.
            if (CollectionUtils.isEmpty(metadata.getVisibleItems()) ||
                    (!filter.useOnlyReadySkus && TextUtils.equals("MAKEUP_COLLECTION", metadata.getType()))) {
                continue; //Skip skus without items, and makeup collections unless useOnlyReadySkus is set.
            }

            if (filter.whiteList.contains(metadata.getSkuGuid())) {
                metadataList.add(metadata);
                continue;
            }

            // A sku not on the white list needs all three: white-list-only mode off,
            // includeNonDeletedSkus on, and not deleted.
            if (!filter.useOnlyWhiteListSkus && filter.includeNonDeletedSkus && !metadata.isDeleted()) {
                metadataList.add(metadata);
            } else {
                ConsultationModeUnit.logTestMessage("SkuManager", "[getSkusWithFilter] " + metadata.getSkuGuid() + " is filtered, isDeleted=" + metadata.isDeleted());
            }
        }
        ConsultationModeUnit.logTestMessage("SkuManager", "[getSkusWithFilter] return skus with size " + metadataList.size());
        return metadataList;
    }

    /**
     * Used only for log text; null entries print as NullMetadata.
     */
    private static String guidOf(SkuMetadata metadata) {
        return (metadata != null) ? metadata.getSkuGuid() : "NullMetadata";
    }

    /**
     * @param filter filter
     * @return List of vendors matching the filter
     */
    public List<SkuStyle> getSkuVendors(SkuFilterSetting filter) {
        List<SkuStyle> skuStyles = new ArrayList<>();
        ConsultationModeUnit.logTestMessage("SkuManager", "[getSkuVendors] filter setting " + filter);
        // The first sku seen for each vendor is kept and later skus of that vendor are dropped.
        // The inner loop does not stop at a match, so each new sku scans every kept vendor.
        for (SkuMetadata metadata : getSkusWithFilter(filter)) {
            SkuStyle newSkuStyle = new SkuStyle(metadata);
            boolean isStyleAdded = false;
            for (SkuStyle skuStyle : skuStyles) {
                if (newSkuStyle.getVendor().equals(skuStyle.getVendor())) {
                    isStyleAdded = true;
                }
            }
            if (!isStyleAdded) {
                skuStyles.add(newSkuStyle);
            }
        }

        // The final order follows the vendor's natural ordering, not sku order. For example,
        // vendors B, A, B give [A, B].
        Collections.sort(skuStyles, SkuManager::compareVendors);
        ConsultationModeUnit.logTestMessage("SkuManager", "[getSkuVendors] return with vendor size " + skuStyles.size());
        return skuStyles;
    }

    /** Downloads the SKUs of the GUIDs (their metadata, then their files); one result a SKU. */
    public Observable<SkuResult<String>> downloadSkus(Collection<String> skuGuids, SkuConfig config) {
        return SkuManager2.getInstance().downloadIds(skuGuids, config);
    }

    /** The vendor's logo: the local file of its customer logo, "" when none was downloaded. */
    private static String getVendorLogo(long customerId) {
        return CustomerLogoFetcher.getImagePath(CustomerLogoFetcher.Type.GENERAL, customerId, PreferenceHelper.getCustomerLogoLocalPathMap());
    }

    private static int compareVendors(SkuStyle vendor1, SkuStyle vendor2) {
        return vendor1.getVendor().compareTo(vendor2.getVendor());
    }

    /**
     * Returns the verified vendors first, then the unverified ones, each without duplicates.
     *
     * @param filter filter
     * @return list of vendors matching the filter
     */
    public List<SkuStyle> getSkuVendorsGrouped(SkuFilterSetting filter) {
        // The result is not sorted. Vendors with a logo come first in first-seen order, then those
        // without, also in first-seen order.
        List<SkuStyle> skuVendors = new ArrayList<SkuStyle>();
        List<SkuStyle> verifiedVendors = new ArrayList<SkuStyle>();
        List<SkuMetadata> unverifiedSkuMetadata = new ArrayList<SkuMetadata>();
        ConsultationModeUnit.logTestMessage("SkuManager", "[getSkuVendors] filter setting " + filter);

        ///Vendors with logo
        for (SkuMetadata metadata : getSkusWithFilter(filter)) {
            // A null or empty logo puts the sku in the unverified group.
            if (TextUtils.isEmpty(getVendorLogo(metadata.getCustomerId()))) {
                unverifiedSkuMetadata.add(metadata);
            } else {
                SkuStyle newSkuStyle = new SkuStyle(metadata);
                boolean isStyleAdded = false;
                for (SkuStyle skuStyle : verifiedVendors) {
                    // Verified vendors are deduplicated by logo, so two vendors that share a logo
                    // collapse into one entry.
                    if (getVendorLogo(newSkuStyle.getVendorId()).equals(getVendorLogo(skuStyle.getVendorId()))) {
                        isStyleAdded = true;
                    }
                }
                if (!isStyleAdded) {
                    verifiedVendors.add(newSkuStyle);
                }
            }
        }

        skuVendors.addAll(verifiedVendors);

        //Vendors without logo
        List<SkuStyle> unverifiedVendors = new ArrayList<SkuStyle>();
        for (SkuMetadata metadata : unverifiedSkuMetadata) {
            SkuStyle newSkuStyle = new SkuStyle(metadata);
            boolean isStyleAdded = false;
            for (SkuStyle skuStyle : unverifiedVendors) {
                // Unverified vendors are deduplicated by vendor id instead. Nothing is removed
                // across the two groups, so a vendor with skus of both kinds can appear in each.
                if (newSkuStyle.getVendorId() == skuStyle.getVendorId()) {
                    isStyleAdded = true;
                }
            }
            if (!isStyleAdded) {
                unverifiedVendors.add(newSkuStyle);
            }
        }
        skuVendors.addAll(unverifiedVendors);

        return skuVendors;
    }

    /**
     * Finds the skus that are of the requested type and one of the given subtypes.
     *
     * @param skuType the sku type
     * @param subType the sku subtype
     * @return List of skus matching the type and subtype
     */
    public List<SkuMetadata> getSkusByType(String skuType, ItemSubType... subType) {

        // The varargs become a fixed-size list; with no subtypes, the repository receives an empty
        // list.
        return repository.getReadySkuMetadatas(skuType, true, Arrays.asList(subType));
    }

    public String getSkuField(String guid, String value) {
        // Always reads without forcing an update.
        SkuInfo info = repository.getSkuInfo(guid, false);
        return info != null ? info.getField(value) : "";
    }
}
