/*
 * Keeps the shop items and their makeup metadata in static collections shared by every caller, and
 * answers lookups by guid against them. Item JSON reaches the PeriodicCache through
 * FetchLookBannerAd requests; loadShopItemsFromPreference then parses that array into shopItems,
 * and metadata for those guids is fetched into metadataCache. The steps must run in that order,
 * cache then items then metadata, because each step reads what the previous one wrote. Lookups
 * treat a guid as unknown until its metadata exists. The guid set by setSelectedItemId switches
 * image, link and route choices to the not-inplace values.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torletro.beautycircle.Intents;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ShopTheLookResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.BrandCampaignPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLogger;

public class ShopTheLookManager {

    private static final String TAG = "CloudLookUnit";

    // currently known shop items
    private static final Collection<ShopItem> shopItems = new CopyOnWriteArrayList<>();

    // collection of guids and corresponding metadata
    private static final Map<String, MakeupItemMetadata> metadataCache = new ConcurrentHashMap<>();

    /**
     * Oldest guid first. addRecentItem caps the list at RECENT_ITEMS_LIMIT by dropping index 0,
     * and the list is persisted as a JSON string through PreferenceHelper.
     */
    private static final List<String> recentItemIds = new CopyOnWriteArrayList<>();
    private static final int RECENT_ITEMS_LIMIT = 20;

    private static String referrerId = "";
    /**
     * The URI and route methods call equals on this value, so it must not be null.
     */
    private static String selectedItemId = "";

    /**
     * Gets all inplace shop items not used recently.
     */
    public static Collection<ShopItem> getShopItems() {
        // With ALL no metadata filter applies, so items lacking metadata are still returned.
        return getShopItems(PanelDataCenter.SupportMode.ALL);
    }

    /**
     * Gets all inplace shop items not used recently that are supported in the specified {@code SupportMode}.
     */
    public static Collection<ShopItem> getShopItems(final PanelDataCenter.SupportMode mode) {
        // While the shop is disabled, callers get an empty immutable list whatever shopItems
        // holds.
        if (!isShopEnabled()) {
            return Collections.emptyList();
        }

        // A fresh list is built on each call from a snapshot of the copy-on-write collection, so
        // callers never see later replacements of shopItems.
        Collection<ShopItem> inplaceShopItems = new ArrayList<>();
        for (ShopItem shopItem : shopItems) {
            if (shopItem.isInplace() && !isRecentItem(shopItem.getGuid())) {
                inplaceShopItems.add(shopItem);
            }
        }

        if (mode == PanelDataCenter.SupportMode.ALL) {
            return inplaceShopItems;
        } else {
            // Collections2.filter returns a live view whose predicate runs on each iteration, so
            // metadata arriving after this call changes what the view yields.
            return Collections2
                    .filter(inplaceShopItems, item -> isSupported(mode, item));
        }
    }

    /**
     * An item without cached metadata is unsupported in every filtered mode. LIVE checks live
     * support, and any other mode falls back to photo support.
     */
    private static boolean isSupported(PanelDataCenter.SupportMode mode, ShopItem shopItem) {
        if (shopItem == null) {
            return false;
        }

        final MakeupItemMetadata metadata = metadataCache.get(shopItem.getGuid());
        if (metadata == null) {
            return false;
        }

        if (mode == PanelDataCenter.SupportMode.LIVE) {
            return metadata.isLiveSupported();
        }
        return metadata.isPhotoSupported();
    }

    /**
     * Convenience method to get a metadata from a guid or return a default metadata.
     *
     * @param guid            to get metadata
     * @param defaultMetadata to use, if metadata does not exist
     * @return metadata from guid, or provided default if it does not exist
     */
    public static MakeupItemMetadata getMetadataOrDefault(String guid, MakeupItemMetadata defaultMetadata) {
        // The guid must be non-null, because ConcurrentHashMap rejects null keys even on get.
        MakeupItemMetadata metadata = metadataCache.get(guid);
        if (metadata == null) {
            return defaultMetadata;
        } else {
            return metadata;
        }
    }

    /**
     * Determines if a metadata exists for the given guid.
     */
    public static boolean hasMetadata(String guid) {
        // TextUtils.isEmpty also covers null, which keeps the null key away from the
        // ConcurrentHashMap.
        if (TextUtils.isEmpty(guid)) {
            return false;
        } else {
            return metadataCache.containsKey(guid);
        }
    }

    public static boolean isInplace(String guid) {
        final ShopItem item = findShopItem(guid);
        return item != null && item.isInplace();
    }

    /**
     * An item present in shopItems but with no metadata yet is reported as absent, so every lookup
     * below returns its empty or default result. With duplicate guids, the first match in list
     * order wins.
     */
    private static ShopItem findShopItem(String guid) {
        if (!hasMetadata(guid)) {
            return null;
        }

        for (ShopItem shopItem : shopItems) {
            if (shopItem.getGuid().equals(guid)) {
                return shopItem;
            }
        }

        return null;
    }

    public static Uri getThumbnailUri(String guid) {
        final ShopItem shopItem = findShopItem(guid);

        if (shopItem != null) {
            return Uri.parse(shopItem.getThumbnailURL());
        }

        return Uri.EMPTY;
    }

    /**
     * Three outcomes. A selected guid with a non-empty not-inplace image gets that image.
     * Otherwise an inplace item with a non-empty action image gets that image. Every other case,
     * including a not-inplace item that is not selected, yields Uri.EMPTY.
     */
    public static Uri getActionImageUri(String guid) {
        final ShopItem shopItem = findShopItem(guid);

        if (shopItem == null) {
            return Uri.EMPTY;
        }

        // The selected item prefers its not-inplace action image
        if (selectedItemId.equals(guid) && !TextUtils.isEmpty(shopItem.getNotInplaceActionImageURL())) {
            return Uri.parse(shopItem.getNotInplaceActionImageURL());
        } else if (shopItem.isInplace() && !TextUtils.isEmpty(shopItem.getActionImageURL())) {
            return Uri.parse(shopItem.getActionImageURL());
        } else {
            return Uri.EMPTY;
        }
    }

    /**
     * Uses the same three-way choice as getActionImageUri but over the links. getButtonRoute
     * repeats these branches, so the two must be changed together.
     */
    public static Uri getActionLinkUri(String guid) {
        final ShopItem shopItem = findShopItem(guid);

        if (shopItem == null) {
            return Uri.EMPTY;
        }

        // The selected item prefers its not-inplace action link
        if (selectedItemId.equals(guid) && !TextUtils.isEmpty(shopItem.getNotInplaceActionLink())) {
            return Uri.parse(shopItem.getNotInplaceActionLink());
        } else if (shopItem.isInplace() && !TextUtils.isEmpty(shopItem.getActionLink())) {
            return Uri.parse(shopItem.getActionLink());
        } else {
            return Uri.EMPTY;
        }
    }

    public static boolean hasActionImage(String guid) {
        // Uri.EMPTY converts to an empty string, so every EMPTY outcome of getActionImageUri reads
        // as no image.
        return !TextUtils.isEmpty(getActionImageUri(guid).toString());
    }

    public static void startActionLink(Activity activity, String guid) {
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }

        // Unknown guids, meaning guids without metadata, do nothing.
        if (hasMetadata(guid)) {
            Uri uri = getActionLinkUri(guid);
            // Covers the Uri.EMPTY outcomes of getActionLinkUri, so no empty link is ever opened.
            if (TextUtils.isEmpty(uri.toString())) {
                return;
            }

            // A post link is one whose scheme matches the bc_appscheme string and whose host is
            // post; its last path segment is read as the post id, so a final segment of 12345
            // opens post 12345.
            if (isBeautyCirclePostUri(uri) && uri.getLastPathSegment() != null) {
                // BC post uri
                try {
                    long postId = Long.parseLong(uri.getLastPathSegment());

                    Intents.openPost(activity, postId, true, 0, "ymk", null, getSourceTag(activity));
                } catch (Throwable t) {
                    // Any failure here, a non-numeric segment included, falls back to opening the
                    // link as a plain deep link.
                    Log.e(TAG, "startActionLink#BCPost exception", t);
                    openDeepLink(activity, uri);
                }
            } else {
                // open uri
                openDeepLink(activity, uri);
            }
        }
    }

    private static void openDeepLink(Activity activity, Uri uri) {
        // If the action URL cannot be started, the error is logged twice and a dialog reports an
        // unsupported deep link. Its button only dismisses the dialog.
        try {
            ActionUrlHelper.startActivityByActionUrl(
                    uri.toString(),
                    activity,
                    new Intent());
        } catch (Throwable t) {
            Log.d(TAG, "ActionUrlHelper.startActivityByActionUrl failed", t);
            ConsultationLogger.logInfoWithError(TAG, "ActionUrlHelper.startActivityByActionUrl failed", t);
            ActionUrlHelper.showMessageDialog(
                    activity,
                    R.string.Message_Dialog_unsupported_deeplink,
                    (DialogInterface di, int id) -> dismissDialog(di, id));
        }
    }

    private static void dismissDialog(DialogInterface di, int id) {
        di.dismiss();
    }

    private static boolean isBeautyCirclePostUri(Uri uri) {
        // Both comparisons ignore case. The scheme is null-checked first, and calling
        // equalsIgnoreCase on the literal copes with a null host.
        return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(Globals.getInstance().getString(R.string.bc_appscheme))
                && "post".equalsIgnoreCase(uri.getHost());
    }

    public static boolean isFromBeautyCircle(Intent intent) {
        // True only when extras exist and the from extra equals BCPost, ignoring case.
        if (intent != null && intent.getExtras() != null) {
            String from = intent.getStringExtra("from");
            if (from != null && from.equalsIgnoreCase("BCPost")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Route A follows the selected not-inplace link, B the inplace link, and C covers unknown
     * guids and items with neither link.
     */
    public static YMKLiveCamEvent.ButtonRoute getButtonRoute(String guid) {
        final ShopItem shopItem = findShopItem(guid);

        if (shopItem == null) {
            return YMKLiveCamEvent.ButtonRoute.C;
        }

        // The selected item prefers its not-inplace action link
        if (selectedItemId.equals(guid) && !TextUtils.isEmpty(shopItem.getNotInplaceActionLink())) {
            return YMKLiveCamEvent.ButtonRoute.A;
        } else if (shopItem.isInplace() && !TextUtils.isEmpty(shopItem.getActionLink())) {
            return YMKLiveCamEvent.ButtonRoute.B;
        } else {
            return YMKLiveCamEvent.ButtonRoute.C;
        }
    }

    /**
     * The tag passed when opening a post depends on the activity type, and is empty for any other
     * activity.
     */
    private static String getSourceTag(Activity activity) {
        if (activity instanceof CameraActivity) {
            return "YMK_Cam";
        }

        if (activity instanceof EditViewActivity) {
            return "YMK_Lobby";
        }

        return "";
    }

    public static boolean isShopEnabled() {
        // The shop counts as enabled only when neither quick launch nor brand campaign mode is on.
        // Fetches and getShopItems check this first.
        return !QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()
                && !BrandCampaignPreferences.getInstance().isBrandCampaignMode();
    }

    public static void refreshShopItems() {
        // Fire and forget: both outcomes are ignored. This only refreshes the cached JSON and does
        // not reload shopItems or metadata.
        requestShopItems(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    public static ListenableFuture<Void> refreshShopItemsAsync() {
        // The returned future completes only after fetchMakeupItemsAsync has reloaded items and
        // metadata. A disabled shop reaches onFailure, which cancels the future.
        final SettableFuture<Void> future = SettableFuture.create();
        requestShopItems(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                future.setFuture(fetchMakeupItemsAsync());
            }

            @Override
            public void onFailure(Throwable t) {
                future.cancel(false);
            }
        });
        return future;
    }

    /**
     * Reports a CancellationException when the shop is disabled. Otherwise onSuccess is called,
     * either at once if the cache is still fresh or from doFinally once the request stream ends.
     */
    private static void requestShopItems(final FutureCallback<?> callback) {
        if (!isShopEnabled()) {
            callback.onFailure(new CancellationException());
            return;
        }

        if (PeriodicCache.SHOP_THE_LOOK.isExpired()) {
            if (PeriodicCache.SHOP_THE_LOOK.isCountryChanged()) {
                shopItems.clear();
                metadataCache.clear();
            }
            // doFinally runs on completion and on error alike, so the callback reports success
            // even when the request fails.
            new MakeupApi.FetchLookBannerAd(PeriodicCache.SHOP_THE_LOOK, true)
                    .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                    .toObservable()
                    .doFinally(() -> {
                        callback.onSuccess(null);
                    })
                    .subscribe(RxConsumers.of((ShopTheLookResponse response) -> {
                        try {
                            JSONArray items = response.getJson().getJSONArray("itemList");
                            // Entries are cleared only after the JSON parsed. A response without
                            // itemList throws before this, leaving the previous entries in place.
                            PeriodicCache.SHOP_THE_LOOK.clearEntries();
                            PeriodicCache.SHOP_THE_LOOK.put(items);
                        } catch (JSONException e) {
                            Log.e(TAG, "queryShopTheLook error", e);
                        }
                    }));
        } else {
            callback.onSuccess(null);
        }
    }

    /**
     * Emits the shared shopItems collection itself, not a copy. When the shop is disabled, it is
     * emitted as is with no loading.
     */
    public static Single<Collection<ShopItem>> observeShopItems() {
        if (!isShopEnabled()) {
            return Single.just(shopItems);
        }

        if (PeriodicCache.SHOP_THE_LOOK.isExpired()) {
            if (PeriodicCache.SHOP_THE_LOOK.isCountryChanged()) {
                shopItems.clear();
                metadataCache.clear();
            }
            // If loading fails, or takes longer than 5 seconds, the current shopItems is emitted
            // instead.
            return loadMergedShopItems()
                    .onErrorReturnItem(shopItems)
                    .timeout(5, TimeUnit.SECONDS, Single.just(shopItems));
        } else {
            // Each fromCallable completes once its body runs, and the returned value is ignored.
            // The chain loads recent ids, then items from the cache, then missing metadata, in
            // that order.
            return Completable.fromCallable((Callable<Object>) () -> {
                        // Prepopulate shop items
                        loadRecentItemIdsFromPreference();
                        return Completable.complete();
                    })
                    .andThen(Completable.fromCallable((Callable<Object>) () -> {
                        loadShopItemsFromPreference();
                        return Completable.complete();
                    }))
                    // Load metadata for newly prepopulated items
                    .andThen(fetchMissingMetadata())
                    .doOnComplete(() -> {
                        // The background refresh does not delay this Single, which still emits the
                        // empty collection.
                        if (CollectionUtils.isEmpty(shopItems)) {
                            // Force a fetch when nothing could be prepopulated
                            refreshShopItems();
                        }
                    })
                    .toSingle(() -> shopItems);
        }
    }

    /**
     * Zips two FetchLookBannerAd requests that share the same PeriodicCache and differ only in
     * their boolean flag.
     */
    public static Single<Collection<ShopItem>> loadMergedShopItems() {
        if (PeriodicCache.SHOP_THE_LOOK.isCountryChanged()) {
            shopItems.clear();
            metadataCache.clear();
        }

        return Single.zip(
                new MakeupApi.FetchLookBannerAd(PeriodicCache.SHOP_THE_LOOK, true)
                        .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                        .toObservable(),
                new MakeupApi.FetchLookBannerAd(PeriodicCache.SHOP_THE_LOOK, false)
                        .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                        .toObservable(),
                (v1, v2) -> {
                    JSONArray items;
                    try {
                        JSONArray v1Items = v1.getJson().getJSONArray("itemList");
                        // The second response's items come first and the first response's items
                        // are appended. For example, [a, b] from v2 and [c] from v1 give [a, b,
                        // c].
                        items = v2.getJson().getJSONArray("itemList");
                        // Merge two arrays
                        for (int i = 0; i < v1Items.length(); i++) {
                            items.put(v1Items.get(i));
                        }
                    } catch (Throwable t) {
                        // Any parse error yields an empty array. The map below then stores it and
                        // clears shopItems, so the result is an empty shop list.
                        items = new JSONArray();
                        Log.e(TAG, "queryShopTheLook error", t);
                    }
                    return items;
                })
                .map(array -> {
                    PeriodicCache.SHOP_THE_LOOK.clearEntries();
                    PeriodicCache.SHOP_THE_LOOK.put(array);

                    // Recent ids and items are reloaded from the array just stored, before
                    // metadata is fetched for them.
                    loadRecentItemIdsFromPreference();
                    loadShopItemsFromPreference();

                    return shopItems;
                })
                .flatMapCompletable(shopItems -> {
                    // The lambda parameter is the same static collection returned by the map
                    // above. Only guids still lacking metadata are requested.
                    return fetchMissingMetadata();
                })
                .toSingle(() -> {
                    return shopItems;
                });
    }

    /**
     * Returns a future that always ends with null. Errors from loading or from the metadata fetch
     * are only logged in onFailure, and cleanup sets the future.
     */
    private static ListenableFuture<Void> fetchMakeupItemsAsync() {
        final SettableFuture<Void> future = SettableFuture.create();

        // With no cached array there is nothing to load, so the future completes at once.
        if (PeriodicCache.SHOP_THE_LOOK.getJsonArray() == null) {
            future.set(null);
            return future;
        }

        final ListenableFutureTask<Void> resourceLoadTask = ListenableFutureTask.create(() -> {
            loadRecentItemIdsFromPreference();
            loadShopItemsFromPreference();
            return null;
        });

        FutureUtils.attach(ChainableFuture.wrap(resourceLoadTask)
                .transformAsync(nothing -> {
                    return fetchMetadataForAll();
                }), new DefaultFutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "fetchMakeupItems#onFailure", t);
            }

            @Override
            public void cleanup() {
                future.set(null);
            }
        });

        // Creating the task does not run it; it starts only here, on the AsyncTask thread pool.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(resourceLoadTask);
        return future;
    }

    /**
     * Replaces the shop items with the ones stored in the cache, if any.
     */
    private static void loadShopItemsFromPreference() {
        // With no cached array, the current shopItems stay untouched.
        if (PeriodicCache.SHOP_THE_LOOK.getJsonArray() == null) {
            return;
        }

        // Gson maps JSON keys to ShopItem field names such as guid and actionImageURL, and builds
        // each item through the private no-argument constructor.
        Gson gson = new Gson();
        Type shopItemCollectionType = new TypeToken<Collection<ShopItem>>() {
        }.getType();

        final Collection<ShopItem> newShopItems = gson.fromJson(
                PeriodicCache.SHOP_THE_LOOK.getJsonArray().toString(),
                shopItemCollectionType);

        // Replaces the whole collection rather than merging, so items dropped from the cache
        // disappear.
        shopItems.clear();
        shopItems.addAll(newShopItems);
    }

    /**
     * Requests metadata for every current guid and, on success, replaces the whole cache. Metadata
     * for guids the response omits is dropped. An empty item list leaves the cache untouched.
     */
    private static ListenableFuture<Void> fetchMetadataForAll() {
        final SettableFuture<Void> future = SettableFuture.create();

        final Map<String, MakeupItemMetadata> newMetadataCache = new HashMap<>();
        final List<String> guidList = new ArrayList<>();
        for (ShopItem shopItem : shopItems) {
            guidList.add(shopItem.getGuid());
        }

        if (!guidList.isEmpty()) {
            MakeupApi.FetchMakeupByGuids api = new MakeupApi.FetchMakeupByGuids(guidList);
            api.toObservable()
                    .subscribe(new ConsumerSingleObserver<>(metadataList -> {
                        for (MakeupItemMetadata metadata : metadataList) {
                            newMetadataCache.put(metadata.getGuid(), metadata);
                        }
                        metadataCache.clear();
                        metadataCache.putAll(newMetadataCache);
                        future.set(null);
                    }, t -> {
                        // newMetadataCache is still empty on this path, so a failed request leaves
                        // metadataCache empty.
                        metadataCache.clear();
                        metadataCache.putAll(newMetadataCache);
                        future.setException(t);
                    }));
        } else {
            future.set(null);
        }
        return future;
    }

    /**
     * Fetches only the guids that have no metadata yet and adds to the cache without removing
     * entries. When nothing is missing, no request is made.
     */
    public static Completable fetchMissingMetadata() {
        return Single.fromCallable((Callable<List<String>>) () -> {
            final List<String> guidList = new ArrayList<>();
            for (ShopItem shopItem : shopItems) {
                if (!metadataCache.containsKey(shopItem.getGuid())) {
                    guidList.add(shopItem.getGuid());
                }
            }
            return guidList;
        }).flatMapCompletable(guidList -> {
            if (!guidList.isEmpty()) {
                return new MakeupApi.FetchMakeupByGuids(guidList).toObservable()
                        .flatMapCompletable(metadataList -> {
                            for (MakeupItemMetadata metadata : metadataList) {
                                metadataCache.put(metadata.getGuid(), metadata);
                            }
                            Log.d(TAG, "fetchMakeupItems complete!");
                            return Completable.complete();
                        });
            }
            return Completable.complete();
        });
    }

    public static void addRecentItem(String guid) {
        // getShopItems excludes recent guids and returns nothing while the shop is disabled. So a
        // guid already in the list is never added twice, and disabled shops record nothing.
        if (!containsItem(getShopItems(), guid)) {
            return;
        }
        recentItemIds.add(guid);
        // For example, with 20 ids stored, adding one gives 21, and the oldest at index 0 is
        // dropped to return to 20.
        if (recentItemIds.size() > RECENT_ITEMS_LIMIT) {
            recentItemIds.remove(0);
        }
        // The full list is written back to preferences on every successful add.
        saveRecentItemIds();
    }

    public static boolean isRecentItem(String guid) {
        // Guids in this list are hidden from getShopItems.
        return recentItemIds.contains(guid);
    }

    private static void loadRecentItemIdsFromPreference() {
        String recentItemIdJson = PreferenceHelper.getRecentShopItemIds();
        Gson gson = new Gson();
        Type collectionType = new TypeToken<List<String>>() {
        }.getType();
        final List<String> recentItems = gson.fromJson(recentItemIdJson, collectionType);

        // Replaces the in-memory list with the stored one rather than merging.
        recentItemIds.clear();
        recentItemIds.addAll(recentItems);
    }

    private static void saveRecentItemIds() {
        Gson gson = new Gson();
        String recentItemIdJson = gson.toJson(recentItemIds);
        PreferenceHelper.setRecentShopItemIds(recentItemIdJson);
    }

    /**
     * Linear scan comparing guids with equals. A null guid never matches.
     */
    private static boolean containsItem(Iterable<ShopItem> shopItems, String guid) {
        for (ShopItem shopItem : shopItems) {
            if (shopItem.getGuid().equals(guid)) {
                return true;
            }
        }
        return false;
    }

    public static void setReferrerId(String guid) {
        // Stored for callers through getReferrerId; nothing else in this class reads it.
        referrerId = guid;
    }

    public static String getReferrerId() {
        return referrerId;
    }

    public static void setSelectedItemId(String guid) {
        // Changes the choices made by getActionImageUri, getActionLinkUri and getButtonRoute for
        // this guid.
        selectedItemId = guid;
    }

}
