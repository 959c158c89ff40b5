package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import com.torletro.beautycircle.model.Sku;
import com.pf.common.utility.ConsultationKeyProvider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.dao.SkuMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;

/**
 * The per-SKU settings that SKU metadata reads: items hidden in a SKU, the item guids selected for
 * a SKU type, and the shopping URIs kept for a SKU or one of its items. They are kept in their own
 * SharedPreferences file, keyed by the SKU guid, type and item guid.
 */
public final class SkuManager2 {

    static final String NAME = "YMK_SKU_MANAGER_PREFERENCE";

    private static final String HIDDEN_ITEMS = "HIDDEN_ITEMS_";
    private String defaultFeatureType = "";
    private static final String SELECTED_ITEMS = "SELECTED_ITEMS_";
    private static final String SKU_URI = "SKU_URI_";
    private static final String ITEM_URI = "ITEM_URI_";

    private static final SkuManager2 INSTANCE = new SkuManager2();

    /** Where the generic SKU query runs (SkuLogoDownloader). */
    static final Scheduler scheduler = Schedulers.io();

    /**
     * The GUID that stands for the built-in ("perfect style") SKU: palettes and patterns without a
     * SKU of their own belong to it.
     */
    public static final String DEFAULT_SKU_GUID = "Perfect";

    /** The built-in SKU: no downloaded metadata, the perfect-style vendor. */
    public static final SkuMetadata DEFAULT_SKU = new SkuMetadata(DEFAULT_SKU_GUID);

    /** What a SKU lookup answers when the SKU is not known; compared by identity. */
    public static final SkuMetadata EMPTY_METADATA = new SkuMetadata("");

    /**
     * While set, the generic SKU download counts as cancelled (RequestSkuTask.isCanceled): queries
     * in flight stop at their next check. pauseSkuUpdate sets it, resumeSkuUpdate clears it.
     */
    final AtomicBoolean ignoreGenericSkuDownload = new AtomicBoolean();

    /** The SKU ids the SKU queries ask for besides the public ones (applyIdSet); none at first. */
    volatile Collection<String> secretIds = Collections.emptySet();

    /** The SKU ids of the product previews the preview loader found (addPreviewSkus), kept while the app runs. */
    private final List<Sku.SkuId> previewSkus = new CopyOnWriteArrayList<>();

    private SkuManager2() {
    }

    public void addPreviewSkus(Collection<Sku.SkuId> skus) {
        previewSkus.addAll(skus);
    }

    public void clearPreviewSkus() {
        previewSkus.clear();
    }

    /** Marks the SKUs deleted in the SKU metadata (in every language, so the language does not narrow it). */
    public static void markDeleted(List<String> skuGuids, String language) {
        SkuMetadataDao.markAsDeleted(YmkDatabase.getWritableDb(), skuGuids);
    }

    /** With checkRetired, whether the SKU's sale period is over (its end date has passed). */
    public static boolean isRetired(SkuMetadata sku, boolean checkRetired) {
        return checkRetired && sku.getEndDate() < System.currentTimeMillis();
    }

    /** Later SKU queries also ask for the set's ids. */
    public void applyIdSet(SkuIdSet idSet) {
        secretIds = idSet.getSkuIds();
    }

    /** Stops the generic SKU download until resumeSkuUpdate, e.g. while the region changes. */
    public void pauseSkuUpdate() {
        ignoreGenericSkuDownload.set(true);
    }

    public void resumeSkuUpdate() {
        ignoreGenericSkuDownload.set(false);
    }

    /**
     * Whether SKU queries ask for SKUs whatever their status: while a consultation is set up on the
     * test server and not yet activated (the rule SkuDownloader uses for its downloads).
     */
    public static boolean shouldIgnoreStatus() {
        return QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled() && YMKNetworkAPI.isTestServer()
                && !ConsultationModeUnit.isActivated();
    }

    /**
     * Whether a SKU answer is not to be stored: it came while SKU updates are paused, or for another
     * region than the one SKU requests now go to (the region changed since it was asked).
     */
    public static boolean isIgnoredDevice(CharSequence region) {
        return INSTANCE.ignoreGenericSkuDownload.get() || !TextUtils.equals(region, RegionUtils.resolveRegionCode());
    }

    /** Whether SKU downloads (of any cancel tag) count as cancelled: while SKU updates are paused. */
    public static boolean isCancelled(CharSequence cancelTag) {
        return INSTANCE.ignoreGenericSkuDownload.get();
    }

    /**
     * In exclusive mode (a brand's own SKUs only), whether the SKU is not one of that mode's SKUs
     * nor white listed (a scanned barcode's SKU, one an intent names: SkuUnit2.addSkuWhiteList).
     */
    public boolean isFilteredOut(String skuGuid) {
        return ExclusiveModeUnit.isActive() && !ExclusiveModeUnit.getExclusiveSkuGuids().contains(skuGuid)
                && !SkuUnit2.isWhiteListed(skuGuid);
    }

    public static SkuManager2 getInstance() {
        return INSTANCE;
    }

    /**
     * Puts the SKUs stored for the current consultation key in its cache, once, so that SKU
     * metadata lookups find them (SkuManager.initLocalSku, waited for).
     */
    public static void init() {
        SkuManager manager = SkuManager.getInstance();
        if (!manager.isLocalSkuReady()) {
            manager.initLocalSku(getSkuTypes().iterator().next(), ConsultationKeyProvider.currentKey()).blockingAwait();
        }
    }

    /** The feature type (SkuBeautyMode.FeatureType's name) a SKU launch opens the camera on. */
    public void setDefaultFeatureType(String featureType) {
        defaultFeatureType = featureType;
    }

    /**
     * Puts the SKUs stored for each of the consultation keys in the SKU cache (as init does for the
     * current key), waited for.
     */
    public void updateKeys(Set<String> keys) {
        for (String key : keys) {
            SkuManager.getInstance().initLocalSku(getSkuTypes().iterator().next(), key).blockingAwait();
        }
    }

    /** The SKU types the SKU queries ask for: that of every feature sold as SKUs. */
    public static Iterable<String> getSkuTypes() {
        List<String> types = new ArrayList<>();
        for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values()) {
            if (type != SkuBeautyMode.FeatureType.UNDEFINED) {
                types.add(type.toString());
            }
        }
        return types;
    }

    /**
     * The feature types whose panels show SKU palettes: a panel of one of them waits for the SKUs
     * stored for the consultation key (every SKU type).
     */
    public static Collection<String> getPaletteFeatureTypes() {
        List<String> types = new ArrayList<>();
        for (String type : getSkuTypes()) {
            types.add(type);
        }
        return types;
    }

    /** The SKU cache these lookups read (SkuManager). */
    public static SkuManager getManager() {
        return SkuManager.getInstance();
    }

    /**
     * The SKU's metadata from the SKU cache; white-listed (preview) SKUs are cached with the others,
     * so the flag does not change where it is looked up.
     */
    public SkuMetadata getSkuMetadata(String skuGuid, boolean whiteListed) {
        return SkuManager.getInstance().getMetadata(skuGuid);
    }

    /** Whether the GUID is the built-in (perfect style) SKU's. */
    public static boolean isPerfectStyle(String skuGuid) {
        return DEFAULT_SKU_GUID.equals(skuGuid);
    }

    /** Whether the item is no brand's product: no SKU, the unknown one, or the built-in one. */
    public static boolean isFree(SkuMetadata sku) {
        return sku == null || sku == EMPTY_METADATA || isPerfect(sku);
    }

    /** Whether the SKU is the built-in (perfect style) one. */
    public static boolean isPerfect(SkuMetadata sku) {
        return sku != null && isPerfectStyle(sku.getSkuGuid());
    }

    private static SharedPreferences prefs() {
        return Globals.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static Set<String> getSet(String key) {
        return Collections.unmodifiableSet(new HashSet<>(prefs().getStringSet(key, Collections.<String>emptySet())));
    }

    /**
     * Whether the item (or subitem) guid is hidden in the given SKU.
     */
    public boolean isItemHidden(String skuGuid, String itemGuid) {
        return !TextUtils.isEmpty(skuGuid) && !TextUtils.isEmpty(itemGuid)
                && getSet(HIDDEN_ITEMS + skuGuid).contains(itemGuid);
    }

    /**
     * The item guids selected for a SKU type; empty when nothing is selected, never null.
     */
    public Set<String> getSelectedItemGuids(String type) {
        return TextUtils.isEmpty(type) ? Collections.<String>emptySet() : getSet(SELECTED_ITEMS + type);
    }

    /**
     * Keeps the item guids a virtual try-on page picked for a SKU type (getSelectedItemGuids reads them).
     */
    public void setVirtualTryOnSkus(String type, List<String> itemGuids) {
        prefs().edit().putStringSet(SELECTED_ITEMS + type, new HashSet<>(itemGuids)).apply();
    }

    /**
     * Whether a virtual try-on result picked items of the SKU for the SKU type: one of the SKU's
     * items is among the item guids selected for the type.
     */
    public boolean hasVirtualTryOnResult(String type, String skuGuid) {
        Set<String> selected = getSelectedItemGuids(type);
        if (!selected.isEmpty()) {
            for (SkuMetadata.Item item : SkuManager.getInstance().getMetadata(skuGuid).getVisibleItems()) {
                if (selected.contains(item.getItemGuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The shopping URI kept for one item of a SKU, or null.
     */
    public Uri getItemUri(String skuGuid, String itemGuid) {
        if (TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(itemGuid)) {
            return null;
        }
        String url = prefs().getString(ITEM_URI + skuGuid + "/" + itemGuid, null);
        return TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }

    /**
     * The shopping URI kept for a whole SKU, or null when there is none or it is malformed.
     */
    public URI getSkuUri(String skuGuid) {
        if (TextUtils.isEmpty(skuGuid)) {
            return null;
        }
        String url = prefs().getString(SKU_URI + skuGuid, null);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return new URI(url.trim());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Keeps a brand store's SKU setting: the items each listed SKU hides (isItemHidden reads them);
     * the hidden items kept for any other SKU are dropped.
     */
    public void save(StoreSettingResponse setting) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(HIDDEN_ITEMS)) {
                editor.remove(key);
            }
        }
        for (StoreSettingResponse.HiddenSku sku : setting.getHideSkus()) {
            editor.putStringSet(HIDDEN_ITEMS + sku.skuGUID, new HashSet<>(sku.items));
        }
        editor.apply();
    }

    /**
     * The generic SKU download: the SKUs the status answer lists (in the config's language) are
     * queried, then each one's files are downloaded; one result a SKU (its GUID), or one error
     * result when the query fails or the SKU updates are paused.
     */
    public Observable<SkuResult<String>> download(ApiResponse statusResponse, SkuConfig config) {
        RequestSkuTask task = RequestSkuTask.create(statusResponse, config.language, true, RegionUtils.resolveRegionCode());
        return task.requestSkus(Schedulers.io()).flatMapObservable(result -> {
            if (!result.isPresent()) {
                return Observable.just(new SkuResult<String>(result.getError()));
            }
            if (ignoreGenericSkuDownload.get()) {
                return Observable.just(new SkuResult<String>(new CancellationException()));
            }
            return downloadMetadata(result.get().skus, config, true);
        });
    }

    /** Downloads the SKUs of the GUIDs with the default settings; one result a SKU. */
    public Observable<SkuResult<String>> download(Collection<String> skuGuids) {
        return downloadIds(skuGuids, SkuConfig.Defaults.get());
    }

    /**
     * Queries the SKUs of the GUIDs (by id when the config says so, else through the SKU list
     * query), then downloads each one's files; one result a SKU, or one error result.
     */
    public Observable<SkuResult<String>> downloadIds(Collection<String> skuGuids, SkuConfig config) {
        return getSkus(skuGuids, config).flatMapObservable(result -> result.isPresent()
                ? downloadSkus(result.get(), config)
                : Observable.just(new SkuResult<String>(result.getError())));
    }

    /**
     * The metadata of the SKUs of the GUIDs (by id when the config says so, else through the SKU
     * list query), or the error the query ended with. With no region set yet it is first taken from
     * the account or the device (as the generic download does): an answer for no region is not stored.
     * A config of no language asks in the current key's, whose cache the SKUs answered are put in.
     */
    public Single<SkuResult<Collection<SkuMetadata>>> getSkus(Collection<String> skuGuids, SkuConfig config) {
        RegionUtils.initRegionFromAccount();
        RequestSkuTask.RequestSettings settings = new RequestSkuTask.RequestSettings.RequestSettingsBuilder()
                .setSkuIds(skuGuids)
                .setSecretIds(secretIds)
                .setPriority(config.priority)
                .setLanguage(TextUtils.isEmpty(config.language) ? ConsultationKeyProvider.currentKey() : config.language)
                .setQuerySkuList(!config.downloadById)
                .setConsultationMode(ConsultationModeUnit.isConsultationMode())
                .build();
        return new RequestSkuTask(settings).requestSkus(Schedulers.io()).map(result -> result.isPresent()
                ? new SkuResult<Collection<SkuMetadata>>(SkuManager.getInstance().cacheSkus(result.get().skus))
                : new SkuResult<Collection<SkuMetadata>>(result.getError()));
    }

    /** Downloads the files of each SKU; one result a SKU (its GUID, or its error). */
    public Observable<SkuResult<String>> downloadSkus(Collection<SkuMetadata> skus, SkuConfig config) {
        return downloadMetadata(skus, config, true);
    }

    /**
     * The folder a SKU's image zips are downloaded and unpacked to (under its image and DFP folders): the downloader
     * and the unpacking steps name them by it alike (with none, the downloader's and the steps' names differ).
     */
    private static final String IMAGES_FOLDER = "images";

    /**
     * Downloads the files (images, content, DFP) of each SKU and unpacks them (its template's
     * palettes into the database); one result a SKU: its GUID, or the error its download ended
     * with. The metadata is stored by the query that listed the SKUs.
     */
    public Observable<SkuResult<String>> downloadMetadata(Collection<SkuMetadata> skus, SkuConfig config, boolean save) {
        return Observable.fromIterable(skus).flatMap(sku -> new SkuDownloader(sku, IMAGES_FOLDER, config).startDownload()
                .doOnSuccess(done -> new SkuDownloadHandlers.SkuDownloadPipeline(done, IMAGES_FOLDER).download())
                .map(done -> new SkuResult<>(done.getSkuGuid()))
                .onErrorReturn(e -> new SkuResult<String>(e))
                .toObservable());
    }

    /**
     * The SKUs the status answer lists, queried in each language; fails (as a result) when the
     * query of a language fails.
     */
    public Single<SkuResult<Map<String, Collection<SkuMetadata>>>> checkSkuUpdates(ApiResponse statusResponse, Collection<String> languages) {
        return Observable.fromIterable(languages)
                .concatMapSingle(language -> RequestSkuTask.create(statusResponse, language, true, RegionUtils.resolveRegionCode())
                        .requestSkus(Schedulers.io()))
                .toList()
                .map(results -> {
                    Map<String, Collection<SkuMetadata>> skus = new LinkedHashMap<>();
                    for (SkuResult<RequestSkuTask.SkuListData> result : results) {
                        if (!result.isPresent()) {
                            return new SkuResult<Map<String, Collection<SkuMetadata>>>(result.getError());
                        }
                        skus.put(result.get().language, result.get().skus);
                    }
                    return new SkuResult<>(skus);
                });
    }

    /**
     * Before a brand's SKUs download: when SKUs of other languages than the brand's are stored,
     * they are deleted; the languages are then those the SKU metadata is kept in.
     */
    public Completable syncSkus(Collection<String> languages, String locale) {
        return Completable.fromAction(() -> {
            if (SkuMetadataManager.isLanguageChanged(languages)) {
                SkuMetadataManager.deleteAllSkuMetadata();
            }
            SkuMetadataManager.saveSkuSettings(new DeviceInfo(languages));
        }).subscribeOn(YmkDatabase.scheduler);
    }

    /** getMetadataStatus: the SKU's metadata is in the SKU cache. */
    public static final int STATUS_READY = 0;
    /** getMetadataStatus: the SKU's metadata is not (yet) downloaded. */
    public static final int STATUS_NOT_READY = 1;

    /**
     * Whether the metadata of the SKU (of the type, listed with the white-listed SKUs) is in the SKU
     * cache: STATUS_READY, else STATUS_NOT_READY.
     */
    public int getMetadataStatus(String type, String skuGuid, List<String> whiteList) {
        SkuMetadata metadata = SkuManager.getInstance().getMetadata(skuGuid);
        return metadata != null && metadata != EMPTY_METADATA && !metadata.isDeleted() ? STATUS_READY : STATUS_NOT_READY;
    }

    /**
     * Whether the palette (item) belongs to one of the ready SKUs of the feature (the SKU panels
     * show SKU items only for it); the pattern is the feature's default one.
     */
    public boolean hasSkuMatch(BeautyMode mode, String itemGuid, String patternGuid) {
        return hasItem(mode, itemGuid);
    }

    /** Whether the palette (item) belongs to one of the ready highlight SKUs of the feature. */
    public boolean hasHighlightSkuMatch(BeautyMode mode, String itemGuid, String patternGuid) {
        return hasItem(mode, itemGuid, ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    private static boolean hasItem(BeautyMode mode, String itemGuid, ItemSubType... subTypes) {
        for (SkuMetadata sku : SkuManager.getInstance().getSkusByType(mode.getFeatureType().toString(), subTypes)) {
            for (SkuMetadata.Item item : sku.getVisibleItems()) {
                if (TextUtils.equals(item.getItemGuid(), itemGuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- the names and images the panels show for a palette (item) of a SKU; forceUpdate reads the
    // SKU info again

    /** The palette's own name (kept as its localized names' JSON) in the device's language, "" when it has none or is not registered. */
    public String getPaletteTitle(String skuGuid, String itemGuid, boolean forceUpdate) {
        String name = PanelDataCenter.getPalette(itemGuid).getName();
        String text = !TextUtils.isEmpty(name) ? new PanelDataCenter.LegacyXmlTemplate(name).getLocaleText() : null;
        return text != null ? text : "";
    }

    /** The palette's own name, else the SKU's display name. */
    public String getPrimaryName(String skuGuid, String itemGuid, boolean forceUpdate) {
        String title = getPaletteTitle(skuGuid, itemGuid, forceUpdate);
        return !TextUtils.isEmpty(title) ? title : getSkuDisplayName(skuGuid, itemGuid, forceUpdate);
    }

    /** The SKU's subtitle, "" without one. */
    public String getSecondaryName(String skuGuid, String itemGuid, boolean forceUpdate) {
        String subtitle = SkuManager.getInstance().getSkuSubtitle(skuGuid, forceUpdate);
        return subtitle != null ? subtitle : "";
    }

    /** What accessibility reads for the SKU: its label, "" without one. */
    public String getAccessibilityName(String skuGuid, String itemGuid, boolean forceUpdate) {
        return SkuManager.getInstance().getSkuLabel(skuGuid, forceUpdate);
    }

    /** The SKU's custom name, else its display name. */
    public String getSkuDisplayName(String skuGuid, String itemGuid, boolean forceUpdate) {
        return SkuManager.getInstance().getSkuDisplayName(skuGuid, forceUpdate);
    }

    /** The SKU's description, "" without one. */
    public String getSkuDescription(String skuGuid, String itemGuid, boolean forceUpdate) {
        String description = SkuManager.getInstance().getSkuDescription(skuGuid, forceUpdate);
        return description != null ? description : "";
    }

    /** The SKU's image, or null. */
    public String getPrimaryImageUrl(String skuGuid, String templateId, boolean forceUpdate) {
        return SkuManager.getInstance().getSkuImageUrl(skuGuid, forceUpdate);
    }

    /** The SKU's thumbnail, for when it has no image; or null. */
    public String getFallbackImageUrl(String skuGuid, String templateId, boolean forceUpdate) {
        return SkuManager.getInstance().getSkuThumbUrl(skuGuid, forceUpdate);
    }

    /** Keeps the shopping URI a deep link gives for a whole SKU (getSkuUri reads it); an empty one keeps none. */
    public void putShoppingUrl(String skuGuid, String url) {
        if (!TextUtils.isEmpty(skuGuid) && !TextUtils.isEmpty(url)) {
            prefs().edit().putString(SKU_URI + skuGuid, url).apply();
        }
    }

    /** The SKU's product image (its image, else its thumbnail), or null. */
    public String getPatternImage(String skuGuid, boolean whiteListed) {
        String url = SkuManager.getInstance().getSkuImageUrl(skuGuid, false);
        return !TextUtils.isEmpty(url) ? url : SkuManager.getInstance().getSkuThumbUrl(skuGuid, false);
    }

    /** The SKU's label for an item, "" without one. */
    public String getLabel(String skuGuid, String itemGuid, boolean whiteListed) {
        String label = SkuManager.getInstance().getSkuLabel(skuGuid, false);
        return label != null ? label : "";
    }

    /** The SKU's subtitle for an item, "" without one. */
    public String getSubtitle(String skuGuid, String itemGuid, boolean whiteListed) {
        return getSecondaryName(skuGuid, itemGuid, false);
    }

    /** The image of an item of the SKU (the SKU's image), or null. */
    public String getImageUrl(String skuGuid, String itemGuid, boolean whiteListed) {
        return getPrimaryImageUrl(skuGuid, itemGuid, false);
    }

    /** The SKU's item of the GUID, or null. */
    public SkuMetadata.Item getItemInfo(String skuGuid, String itemGuid, boolean whiteListed) {
        for (SkuMetadata.Item item : getSkuMetadata(skuGuid, whiteListed).getVisibleItems()) {
            if (TextUtils.equals(item.getItemGuid(), itemGuid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The SKU's image: the first (by name) of the room images its metadata names (sku_images_room_zip), unpacked
     * into the SKU's download folder; "" before they are in or without one.
     */
    public static String getRoomImage(SkuMetadata sku) {
        java.io.File[] images = new java.io.File(SkuDownloader.getTaskFolder(sku, SkuDownloader.DownloadType.IMAGE_ZIP, IMAGES_FOLDER))
                .listFiles((folder, name) -> name.matches("(?i).+\\.(png|jpe?g|webp)"));
        if (images == null || images.length == 0) {
            return "";
        }
        java.util.Arrays.sort(images);
        return images[0].getPath();
    }

    /** The cache's view of a SKU's metadata, read under the given consultation key. */
    public static SkuInfo withCurrentKey(SkuMetadata sku, String keyVersion) {
        return new SkuInfo(sku, keyVersion, null);
    }

    /** True when no sub types are asked for, or the SKU's sub type is a query key of one of them. */
    public static boolean matchesSubTypes(SkuMetadata sku, Collection<ItemSubType> subTypes) {
        if (subTypes == null || subTypes.isEmpty()) {
            return true;
        }
        for (ItemSubType subType : subTypes) {
            if (subType.getQueryKeys().contains(sku.getSubType())) {
                return true;
            }
        }
        return false;
    }
}
