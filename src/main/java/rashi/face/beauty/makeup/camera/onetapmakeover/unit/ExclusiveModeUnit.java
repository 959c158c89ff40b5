/*
 * Holds process-wide static state for an exclusive makeup mode, entered either with a key or with
 * a scanned barcode. It also exposes the URIs, barcode and item guids that the mode implies. enter
 * fetches the configuration for a key and parses it into the action config, then downloads the
 * listed skus and sku sets and opens the action URL on the main thread. enterFromBarcode instead
 * builds a barcode config, downloads that single sku and launches the sku screen. Both paths write
 * the same static fields, and the getters read one config or the other depending on barcodeMode.
 * reset clears everything.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.gson.GsonBuilder;
import com.pf.common.json.TypeMarker;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BarcodesResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuConfig;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuResult;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public class ExclusiveModeUnit {
    /**
     * Key passed to enter; applyBarcode sets it to an empty string and reset sets it to null.
     */
    private static String modeKey;

    /**
     * Parsed from the server JSON in enter; cleared on enter failure, on barcode entry and by
     * reset.
     */
    private static ActionConfig actionConfig;
    /**
     * Set only by applyBarcode and cleared on barcode failure or reset.
     */
    private static BarcodeConfig barcodeConfig;
    /**
     * Chooses which config the getters read: true after applyBarcode, false after a barcode
     * failure or reset.
     */
    private static boolean barcodeMode;

    /**
     * Gathers the sku guids resolved for action-mode items; it is only ever added to, is emptied
     * by reset and is exposed read-only.
     */
    private static final Set<String> exclusiveSkuGuids = new HashSet<>();

    public static String getModeKey() {
        return modeKey;
    }

    /**
     * Returns the generated barcode action URL in barcode mode, otherwise the URL from the fetched
     * config; gives Uri.EMPTY when the chosen config is null, which openAction treats as nothing
     * to open.
     */
    private static Uri getActionUri() {
        if (isBarcodeMode()) {
            return barcodeConfig != null  ? Uri.parse(barcodeConfig.actionUrl) : Uri.EMPTY;
        }
        return actionConfig != null  ? Uri.parse(actionConfig.actionURL) : Uri.EMPTY;
    }

    public static Uri getBarcodeBackUri() {
        return barcodeConfig != null  ? Uri.parse(barcodeConfig.backUrl) : Uri.EMPTY;
    }


    /**
     * In barcode mode the back target is the launcher URL; the barcode backUrl is exposed
     * separately by getBarcodeBackUri.
     */
    public static Uri getBackUri() {
        if (isBarcodeMode()) {
            return barcodeConfig != null  ? Uri.parse(barcodeConfig.launcherUrl) : Uri.EMPTY;
        }
        return actionConfig != null  ? Uri.parse(actionConfig.backURL) : Uri.EMPTY;
    }

    public static String getBarcode() {
        return isBarcodeMode() && barcodeConfig != null ? barcodeConfig.barcode : "";
    }

    /**
     * Scans the action items for the first exact guid match; barcode mode is not consulted, so the
     * result is Uri.EMPTY whenever actionConfig is null.
     */
    public static Uri getWaterMarkUri(final String guid) {
        if (actionConfig != null) {
            for (ExclusiveModeUnit.ItemConfig item : actionConfig.itemList) {
                if (item.guid.equals(guid)) {
                    return Uri.parse(item.waterMarkURL);
                }
            }
        }
        return Uri.EMPTY;
    }

    /**
     * In barcode mode returns the single scanned sku guid whatever the type. Otherwise it keeps
     * the items whose type matches case-insensitively, so an item typed "SkuSet" is returned for
     * SKU_SET ("skuset").
     */
    public static List<String> getItemGuids(final ItemType type) {
        if (isBarcodeMode()) {
            return Collections.singletonList(barcodeConfig.skuGuid);
        }
        if (actionConfig == null)
            return Collections.emptyList();
            List<String> list = new ArrayList<>();
            for (ItemConfig item : actionConfig.itemList) {
                final String ITEM_TYPE = type.getType();
                if (ITEM_TYPE.equalsIgnoreCase(item.type)) {
                    list.add(item.guid);
                }
            }
            return list;
    }

    /**
     * The view is read-only but live, so it shows guids added after the call.
     */
    public static Set<String> getExclusiveSkuGuids() {
        return Collections.unmodifiableSet(exclusiveSkuGuids);
    }

    /**
     * Checked right after parsing to reject a config with nothing to show; in barcode mode, empty
     * means the skuGuid is null or empty.
     */
    private static boolean isItemsEmpty() {
        if (isBarcodeMode()) {
            return TextUtils.isEmpty(barcodeConfig.skuGuid);
        } else {
            return actionConfig == null || CollectionUtils.isEmpty(actionConfig.itemList);
        }
    }

    /**
     * Becomes true as soon as either config is assigned, before its downloads finish.
     */
    public static boolean isActive() {
        return actionConfig != null || barcodeConfig != null;
    }

    public static boolean isBarcodeMode() {
        return barcodeMode;
    }

    /**
     * The steps run in order: fetch on the io scheduler, parse (which fails on a non-OK status or
     * no items), download the skus and discard their values, log and clear actionConfig on error,
     * then move to the main thread and open the action URL. The error still reaches the subscriber
     * after it is logged.
     */
    public static Completable enter(final Activity activity, final String key) {
        // Assigned at call time rather than on subscription, so the key stays set even if the
        // fetch later fails.
        modeKey = key;
        return RequestBuilderHelper.fetchExclusiveMakeup(key)
                        .buildRx(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                        .map(ExclusiveModeUnit::parseActionConfig)
                        .flatMap(ExclusiveModeUnit::resolveSkuSets)
                        .ignoreElement()
                        .doOnError(ExclusiveModeUnit::logEnterError)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> openAction(activity));
    }

    /**
     * Gson fills ActionConfig from the response JSON by field name; the static field is replaced
     * before validation, so a config with no items is still stored when the exception is thrown.
     */
    private static BaseResponse parseActionConfig(final BaseResponse response) throws Exception {
        if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
            throw new IllegalStateException("GetExclusiveModeItemsTask status: " + response.getStatus().name());
        }
        actionConfig = new GsonBuilder().create().<ActionConfig>fromJson(response.getJson().toString(), ActionConfig.class);
        if (isItemsEmpty()) {
            throw new IllegalArgumentException("Items is empty");
        }
        return response;
    }

    /**
     * The response is not used here; only the mode decides whether the single barcode sku or the
     * action-config items are fetched.
     */
    private static SingleSource<List<String>> resolveSkuSets(final BaseResponse r) throws Exception {
        if (isBarcodeMode()) {
            return fetchSkuData(Collections.singletonList(barcodeConfig.skuGuid));
        } else {
            return fetchExclusiveSkus();
        }
    }

    /**
     * Only actionConfig is cleared, so modeKey keeps the failed key.
     */
    private static void logEnterError(final Throwable e) throws Exception {
        Log.e(ExclusiveModeUnit.class.getSimpleName(), "ExclusiveModeUnit#enter", e);
        actionConfig = null;
    }

    /**
     * Uri.EMPTY stringifies to an empty string, so nothing is opened when no config is set; the
     * activity's current intent is forwarded along.
     */
    private static void openAction(Activity activity) throws Exception {
        final String ACTION_URL = ExclusiveModeUnit.getActionUri().toString();
        if (!TextUtils.isEmpty(ACTION_URL)) {
            ActionUrlHelper.openActionUrl(ACTION_URL, activity, activity.getIntent());
        }
    }

    /**
     * Completable.fromRunnable defers applyBarcode until subscription, so the state switches on
     * the io thread before the download starts. Because observeOn comes before doOnError, the
     * error cleanup runs on the main thread, as does the launch.
     */
    public static Completable enterFromBarcode(final Activity activity, final BarcodesResponse.Barcode barcode) {
        return Completable.fromRunnable(() -> applyBarcode(barcode))
                .andThen(fetchSkuData(Collections.singletonList(barcode.skuGUID)))
                .ignoreElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(ExclusiveModeUnit::logBarcodeError)
                .doOnComplete(() -> openBarcodeAction(activity));
    }

    /**
     * Clears the action config and key so that every getter reads only the barcode config;
     * exclusiveSkuGuids is left as it is.
     */
    private static void applyBarcode(final BarcodesResponse.Barcode barcode) {
        modeKey = "";
        barcodeMode = true;
        actionConfig = null;
        barcodeConfig = new BarcodeConfig(barcode);
    }

    /**
     * Drops back out of barcode mode, but modeKey stays at the empty string set by applyBarcode.
     */
    private static void logBarcodeError(final Throwable e) throws Exception {
        Log.e(ExclusiveModeUnit.class.getSimpleName(), "ExclusiveModeUnit#enterFromBarcode", e);
        barcodeMode = false;
        barcodeConfig = null;
    }

    /**
     * Launches the sku screen only when the barcode carried a non-empty type, clearing the sku
     * launch flag first.
     */
    private static void openBarcodeAction(final Activity activity) throws Exception {
        Log.d("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode complete");
        Log.d(ExclusiveModeUnit.class.getSimpleName(), "ExclusiveModeUnit(): sBarcodeModeConfiguration.skuType = " + barcodeConfig.skuType);
        if (!TextUtils.isEmpty(barcodeConfig.skuType)) {
            PreferenceHelper.setSkuLaunchFlag(false);
            launchSku(activity, activity.getIntent());
        }
    }

    /**
     * Returns every static field to its initial state, including the accumulated guid set.
     */
    public static void reset() {
        modeKey = null;
        actionConfig = null;
        barcodeConfig = null;
        barcodeMode = false;
        exclusiveSkuGuids.clear();
    }

    /**
     * Copies all extras of the given intent, then adds the barcode sku details and four extras
     * read from the activity's own intent, whitelists the sku and tags the launch source as a
     * barcode scan.
     */
    private static void launchSku(final Activity activity, final Intent currentIntent) {
        SkuUnit2.addSkuWhiteList(barcodeConfig.skuGuid);
        Intent intent = new Intent().putExtras(currentIntent)
                                  .putExtra("SkuType", barcodeConfig.skuType)
                                  .putExtra("SkuGuid", barcodeConfig.skuGuid)
                                  .putExtra("SkuItemGuid", barcodeConfig.skuItemGuid)
                                  .putExtra("format", activity.getIntent().getStringExtra("format"))
                                  .putExtra("CampaignID", activity.getIntent().getStringExtra("CampaignID"))
                                  .putExtra("StoreID", activity.getIntent().getStringExtra("StoreID"))
                                  .putExtra("CustomerID", activity.getIntent().getStringExtra("CustomerID"));
        YMKLiveCamEvent.Source.BARCODE_SCAN.saveTo(intent);
        ActivityHelper.launch(activity, intent);
    }

    /**
     * Runs in two phases. getSkus runs at HIGH priority with hidden skus included and yields the
     * metadata collection; downloadSkus then runs on that collection at LOW priority. Each
     * SkuResult it emits becomes one string in the returned list.
     */
    private static Single<List<String>> fetchSkuData(final Collection<String> guids) {
        return SkuManager2.getInstance().getSkus(guids, new SkuConfig.SkuRequestBuilder().setIncludeHidden(true).setPriority(NetworkTaskManager.TaskPriority.HIGH).build())
                .map((Function<SkuResult<Collection<SkuMetadata>>, Collection>) SkuResult::get)
                .flatMapObservable(ExclusiveModeUnit::fetchSkuDataLow)
                .map(ExclusiveModeUnit::getSkuValue)
                .toList();
    }

    private static ObservableSource<SkuResult> fetchSkuDataLow(final Collection ids) throws Exception {
        return SkuManager2.getInstance().downloadSkus(ids, new SkuConfig.SkuRequestBuilder().setIncludeHidden(true).setPriority(NetworkTaskManager.TaskPriority.LOW).build());
    }

    /**
     * An absent result becomes an empty string, so the list still holds one entry per emitted
     * result.
     */
    private static String getSkuValue(final SkuResult result) throws Exception {
        return result.isPresent() ? (String) result.get() : "";
    }


    /**
     * First resolves the set of sku guids, then downloads them through fetchSkuData.
     */
    private static Single<List<String>> fetchExclusiveSkus() {
        return collectSkuGuids().flatMap((Function<Set<String>, SingleSource<? extends List<String>>>) ExclusiveModeUnit::fetchSkuData);
    }

    /**
     * With no sku-set items, the plain sku guids are recorded and returned directly. Otherwise the
     * set ids are sent in batches, so 65 ids make requests of 30, 30 and 5. The payloads are
     * flattened into one list and loaded into the panel store, then the sku guids of those sets
     * are read back and merged with the plain skus.
     */
    private static Single<Set<String>> collectSkuGuids() {
        if (CollectionUtils.isEmpty(getItemGuids(ItemType.SKU_SET))) {
            exclusiveSkuGuids.addAll(getItemGuids(ItemType.SKU));
            return Single.just(new HashSet<>(getItemGuids(ItemType.SKU)));
        }

        // Sku sets are requested in chunks of 30 ids.
        return Observable.fromIterable(Lists.partition(getItemGuids(ItemType.SKU_SET), 30))
                .flatMapSingle(ExclusiveModeUnit::fetchSkuSetNetwork)
                .flatMapIterable(SkuSetListResponse::getPayloads)
                .toList()
                .flatMapCompletable(ExclusiveModeUnit::loadSkuSetPanels)
                .andThen(PanelDataCenter.skuSetSync.getSkuGuids(getItemGuids(ItemType.SKU_SET)))
                .map(ExclusiveModeUnit::mergeSkus);
    }

    /**
     * Builds one EXCLUSIVE-mode request for a single batch of sku-set ids.
     */
    private static SingleSource<SkuSetListResponse> fetchSkuSetNetwork(final List list) throws Exception {
        return new MakeupApi.FetchSkuSets(list).setMode(GetSkuSetList.Mode.EXCLUSIVE).markAll().toObservable();
    }

    /**
     * Logs each set id, then passes the whole flattened list to the panel store in one update.
     */
    private static CompletableSource loadSkuSetPanels(final List skuSets) throws Exception {
        for (Object skuSet : skuSets) {
            Log.d(ExclusiveModeUnit.class.getSimpleName(), "getSkuSetList, skuSetId: " + ((SkuSetListResponse.SkuSet2) skuSet).skuSetId);
        }
        return PanelDataCenter.skuSetSync.updateSkuSets(skuSets, true);
    }

    /**
     * Adds the plain sku guids into the set read back from the panel store, so that set must be
     * mutable, and records the union in exclusiveSkuGuids.
     */
    private static Set mergeSkus(final Set exclusiveSkuSetGuids) throws Exception {
        exclusiveSkuSetGuids.addAll(getItemGuids(ItemType.SKU));
        exclusiveSkuGuids.addAll(exclusiveSkuSetGuids);
        return exclusiveSkuSetGuids;
    }

    /**
     * Gson target for the fetched config: the JSON keys must be actionURL, backURL and itemList
     * for the fields to fill.
     */
    @TypeMarker
    public static class ActionConfig {
        String actionURL = "";
        String backURL = "";
        List<ItemConfig> itemList = new ArrayList<>();
    }

    /**
     * The type is compared case-insensitively with ItemType strings, while the guid is matched
     * exactly by getWaterMarkUri.
     */
    @TypeMarker
    public static class ItemConfig {
        String type = "";
        String guid = "";
        String waterMarkURL = "";
    }

    /**
     * Holds the lowercase strings that getItemGuids matches against ItemConfig.type.
     */
    public enum ItemType {
        SKU("sku"),
        SKU_SET("skuset");
        private final String type;

        ItemType(final String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Copies the scanned barcode's fields and builds its three URLs once, at construction.
     */
    public static class BarcodeConfig {
        private final String barcode;
        private final String skuGuid;
        private final String skuItemGuid;
        private final String skuType;
        private final String actionUrl;
        private final String backUrl;
        private final String launcherUrl;

        /**
         * The sku fields must be assigned before buildActionUrl runs, because it reads skuType,
         * skuGuid and skuItemGuid.
         */
        BarcodeConfig(final BarcodesResponse.Barcode barcode) {
            this.barcode = barcode.barcode;
            this.skuGuid = barcode.skuGUID;
            this.skuItemGuid = barcode.skuItemGUID;
            this.skuType = barcode.type;
            this.actionUrl = buildActionUrl();
            this.backUrl = buildBackUrl();
            this.launcherUrl = buildLauncherUrl();
        }

        /**
         * Uses the sku type as the path and the two guids as query parameters under the
         * makeup-camera host; Uri.Builder encodes the parameter values.
         */
        private String buildActionUrl() {
            return new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getAppContext().getString(R.string.host_makeupcam))
                    .appendPath(skuType)
                    .appendQueryParameter("SkuGuid", skuGuid)
                    .appendQueryParameter("SkuItemGuid", skuItemGuid).build().toString();
        }

        /**
         * Does not depend on the barcode: both the authority and the path come from string
         * resources.
         */
        private static String buildBackUrl() {
            return new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getAppContext().getString(R.string.action))
                    .appendPath(Globals.getAppContext().getString(R.string.barcode_v2))
                    .build().toString();
        }

        /**
         * Only the scheme and the launcher host are set, with no path or query.
         */
        private static String buildLauncherUrl() {
            return new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getAppContext().getString(R.string.host_launcher))
                    .build().toString();
        }
    }
}
