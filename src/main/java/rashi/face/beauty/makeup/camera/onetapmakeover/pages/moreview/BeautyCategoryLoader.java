/*
 * Loads the list of makeup categories for a category screen from a local database table and from
 * the network, and builds item views with cover thumbnails for them. A cached one-time initializer
 * fills the table from an embedded JSON list when the stored version differs from the app's
 * version code. Both the local read and the remote fetch are chained after that initializer, so
 * seeding finishes before either runs. refresh() starts both loads: a local result is applied only
 * while no server result has arrived, and a server result replaces the shared maps and id list.
 * Registered listeners are told after each applied load.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;


import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.CategoryBase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.Category;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.CategoryItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.CategoryMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CategoryListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public class BeautyCategoryLoader {
    public static float ratio = 1.0F;

    /**
     * Cached, so the seeding action runs at most once per loader; the later chains in
     * loadCachedCategories and loadRemoteCategories wait for that single run and reuse its
     * completion or error.
     */
    private final Completable initTrigger;

    private final Activity activity;
    private final View.OnClickListener itemClickListener;

    /**
     * Number of entries in the last version response, set by parseCategoryList and used as the
     * page size in fetchRemoteCategories.
     */
    private int categoryCount;

    /**
     * Null until the first version response is parsed, then replaced as a whole each time; read by
     * getCategoryDetail.
     */
    private Map<Long, Category> categoriesById;

    /**
     * Display order of categories: a position passed to getCategoryItem indexes this collection,
     * and the id found there is looked up in filmsById.
     */
    private final Collection<Long> categoryIds = new ArrayList<>();

    private final Map<Long, CategoryItem> filmsById = new HashMap<>();

    /**
     * Cover URIs that have a bundled drawable; loadThumbnail uses the drawable instead of
     * downloading when a cover URI matches a key exactly.
     */
    private final Map<URI, Integer> thumbnailUrlToResId = new HashMap<>();

    private final Map<Long, LookPreviewInfo> itemsById = new HashMap<>();

    /**
     * Set once a server list has been applied and never cleared, not even by reset(), so every
     * later local read is ignored.
     */
    private boolean loadedFromServer;

    /**
     * Start as empty disposables so reset() can dispose them before any load has begun.
     */
    private Disposable loadDisposable = Disposables.empty();
    private Disposable networkDisposable = Disposables.empty();

    public BeautyCategoryLoader(final Activity act, View.OnClickListener clickListener) {
        activity = act;
        itemClickListener = clickListener;

        // These keys are the cover addresses of the seeded default categories, so those covers
        // render without a download.
        thumbnailUrlToResId.put(URI.create("https://assets.example/banners/banner_hot.jpg"), R.drawable.banner_hot);
        thumbnailUrlToResId.put(URI.create("https://assets.example/banners/banner_new.jpg"), R.drawable.banner_new);
        thumbnailUrlToResId.put(URI.create("https://assets.example/banners/banner_summer.jpg"), R.drawable.banner_summer);
        thumbnailUrlToResId.put(URI.create("https://assets.example/banners/banner_celebrity.jpg"), R.drawable.banner_celebrity);
        thumbnailUrlToResId.put(URI.create("https://assets.example/banners/banner_work.jpg"), R.drawable.banner_work);
        thumbnailUrlToResId.put(URI.create("https://assets.example/banners/banner_date.jpg"), R.drawable.banner_date);
        thumbnailUrlToResId.put(URI.create("https://assets.example/banners/banner_party.jpg"), R.drawable.banner_party);

        // Subscribing here starts seeding at construction; the chains built later reuse the cached
        // outcome instead of running it again.
        initTrigger = createInitTrigger();
        initTrigger.subscribe(RxSchedulers.subscriber());
    }

    private Completable createInitTrigger() {
        // fromAction defers initDefaultCategories until subscription, and subscribeOn moves it to
        // the database scheduler, off the main thread.
        return Completable.fromAction((Action) this::initDefaultCategories)
                .subscribeOn( YmkDatabase.scheduler)
                .cache();
    }

    private void initDefaultCategories() throws Exception {
        // The stored version defaults to 0 when absent, so a fresh install seeds unless the
        // version code is itself 0.
        int loadedVersion = PreferenceHelper.getDefaultCategoryVersion(0);
        int appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        if (loadedVersion == appVersion) {
            return;
        }
        // The version is saved before the inserts, so if parsing or an insert throws, the next
        // start does not seed again for this version.
        PreferenceHelper.setDefaultCategoryVersion(appVersion);

        // Embedded default list of seven categories, each with an id, names, a cover image
        // address, and pixel rectangles for the cover (x, y, w, h) and for its caption (textX,
        // textY, textW, textH).
        String scdString = "{\"status\":\"OK\",\"categoryList\":[{\"categoryId\":20003,\"name\":\"Hot Makeups\",\"longName\":\"Hot Makeups\",\"coverImgURL\":\"https://assets.example/banners/banner_hot.jpg\",\"x\":37,\"y\":37,\"w\":1006,\"h\":540,\"textX\":62,\"textY\":62,\"textW\":955,\"textH\":93},{\"categoryId\":20004,\"name\":\"New\",\"longName\":\"New Makeups\",\"coverImgURL\":\"https://assets.example/banners/banner_new.jpg\",\"x\":37,\"y\":603,\"w\":488,\"h\":360,\"textX\":62,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20005,\"name\":\"Summer\",\"longName\":\"Summer Makeups\",\"coverImgURL\":\"https://assets.example/banners/banner_summer.jpg\",\"x\":555,\"y\":603,\"w\":488,\"h\":360,\"textX\":580,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20006,\"name\":\"Celebrity\",\"longName\":\"Celebrity Makeups\",\"coverImgURL\":\"https://assets.example/banners/banner_celebrity.jpg\",\"x\":37,\"y\":998,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20007,\"name\":\"Work\",\"longName\":\"Makeups for Work\",\"coverImgURL\":\"https://assets.example/banners/banner_work.jpg\",\"x\":555,\"y\":998,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20008,\"name\":\"Dating\",\"longName\":\"Makeups for Dating\",\"coverImgURL\":\"https://assets.example/banners/banner_date.jpg\",\"x\":37,\"y\":1391,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1416,\"textW\":437,\"textH\":76},{\"categoryId\":20009,\"name\":\"Party\",\"longName\":\"Makeups for Party\",\"coverImgURL\":\"https://assets.example/banners/banner_party.jpg\",\"x\":555,\"y\":1391,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1416,\"textW\":437,\"textH\":76}],\"totalCount\":7}";
        final JSONObject summary = new JSONObject(scdString);
        final JSONArray categories = summary.getJSONArray("categoryList");

        int size = categories.length();
        for (int i = 0; i < size; i++) {
            JSONObject cjo = (JSONObject) categories.get(i);
            CategoryItem category = new CategoryItem(cjo);
            // Passes i + 1 with each row, so JSON order is kept: the first entry gets 1 and the
            // seventh gets 7.
            CategoryMetadataDao.insert(YmkDatabase.getWritableDb(), i + 1, category);
        }
    }

    /**
     * Clears the shown data and cancels pending loads. categoriesById, categoryCount and
     * loadedFromServer keep their values, and listeners are not notified.
     */
    public void reset() {
        filmsById.clear();
        categoryIds.clear();
        itemsById.clear();

        loadDisposable.dispose();
        networkDisposable.dispose();
    }

    /**
     * Both loads run side by side. A local result arriving after a server result is dropped, while
     * one arriving first is replaced when the server result comes.
     */
    public void refresh() {
        loadCachedCategories();
        loadRemoteCategories();
    }

    private void loadCachedCategories() {
        // Waits for seeding, reads all rows on the database scheduler, then hands them to the main
        // thread, where the shared maps are written. Errors are only logged.
        loadDisposable = initTrigger
                .observeOn(YmkDatabase.scheduler)
                .andThen(Single.fromCallable(BeautyCategoryLoader::readCategoriesFromDb))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Collection collection) -> this.onLocalCategories(collection), LogErrorConsumer.INSTANCE);
    }

    private static Collection readCategoriesFromDb() throws Exception {
        return CategoryMetadataDao.getAll(YmkDatabase.getReadableDb());
    }

    /**
     * Null rows are skipped. Unlike onRemoteCategories, this neither clears the maps first nor
     * checks categoryIds for an id already present.
     */
    private void onLocalCategories(Collection<CategoryItem> categories) throws Exception {
        if (loadedFromServer) {
            return;
        }

        for (CategoryItem category : categories) {
            if (category == null) {
                continue;
            }

            filmsById.put(category.getId(), category);
            itemsById.put(category.getId(), toCategoryInfo(category));
            categoryIds.add(category.getId());
        }

        notifyListeners();
    }

    private void loadRemoteCategories() {
        // When offline no request is made and no waiting indicator is shown, so only the local
        // data remains.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return;
        }

        setWaiting(true);

        // Waits for seeding, fetches the default version response, records its categories in
        // parseCategoryList, then fetches one page sized to that count. onRemoteComplete runs on
        // success, error or disposal, so the waiting indicator is cleared in each case;
        // doOnTerminate runs it just before the success or error handler.
        networkDisposable = initTrigger
                .andThen(new rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi
                        .FetchDefaultVersion()
                        .setActivity(activity)
                        .toObservable())
                .map(this::parseCategoryList)
                .flatMap(this::fetchRemoteCategories)
                .compose(RxHangUpSingle.create(HangupFilters.forActivity(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> onRemoteComplete())
                .doOnDispose(() -> onRemoteComplete())
                .subscribe((CategoryListResponse response) -> onRemoteCategories(response), (Throwable e) -> onRemoteError(e));
    }

    /**
     * Throws when the category list is empty, which routes the chain to onRemoteError instead of
     * fetching a page. Duplicate ids keep the last entry in the map, but categoryCount counts
     * every entry. Example: three categories give categoryCount 3, so page 1 is requested with 3
     * items.
     */
    private ApiResponse parseCategoryList(ApiResponse response) throws Exception {
        Collection<Category> categories = response.getCategoryList();
        int size = CollectionUtils.isEmpty(categories)
                ? 0
                : categories.size();
        if (size <= 0) {
            throw new IllegalArgumentException();
        }

        categoriesById = new ConcurrentHashMap<>(size);
        for (Category category : categories) {
            categoriesById.put(category.getCategoryId(), category);
        }

        categoryCount = size;

        return response;
    }

    private static void onRemoteComplete() throws Exception {
        setWaiting(false);
    }

    /**
     * Replaces all shown data with the server page. A duplicate id keeps the last item's data at
     * its first position in categoryIds. Listeners are notified only if at least one item arrived,
     * so an empty page leaves the data empty without a callback.
     */
    private void onRemoteCategories(CategoryListResponse response) throws Exception {
        loadedFromServer = true;

        filmsById.clear();
        itemsById.clear();
        categoryIds.clear();

        for (CategoryItem category : response.getCategories()) {
            Long id = category.getId();
            filmsById.put(id, category);
            itemsById.put(id, toCategoryInfo(category));
            if (!categoryIds.contains(id)) {
                categoryIds.add(id);
            }
        }

        if (!filmsById.isEmpty()) {
            notifyListeners();
        }
    }

    private void onRemoteError(Throwable err) throws Exception {
        // Covers any failure in the remote chain, including the empty-list exception thrown by
        // parseCategoryList.
        showError(YMKNetworkAPI.getErrorMessage(err));
    }

    private SingleSource<CategoryListResponse> fetchRemoteCategories(ApiResponse response) {
        // Asks for page 1 with a size equal to the whole category count, so all categories are
        // requested in a single page.
        return new MakeupApi.FetchMakeupPage(response, 1, categoryCount).setActivity(activity).toObservable();
    }

    public int size() {
        return filmsById.size();
    }

    public Map<Long, LookPreviewInfo> getItemMap() {
        // Returns the live map, so callers see later loads and resets.
        return itemsById;
    }

    public Collection<Long> getCategoryIds() { return categoryIds; }

    /**
     * Builds a new view on every call for the category at this position in categoryIds order.
     * Returns null when the position is past the end or the id has no item; with 7 ids, position 7
     * gives null. The position must not be negative.
     */
    public BeautyCategoryItem getCategoryItem(int position) {
        if (categoryIds.size() <= position) return null;
        if (!filmsById.containsKey(categoryIds.toArray()[position])) return null;

        Activity act = this.activity;
        BeautyCategoryItem view = new BeautyCategoryItem(act);

        CategoryItem item = filmsById.get(categoryIds.toArray()[position]);
        resetItem(view);
        if (item != null) {
            view.setCategoryItemId(item.getId());
            loadThumbnail(item, view);
        }


        return view;
    }

    private static void resetItem(BeautyCategoryItem view) {
        view.clearThumbnail();
        view.setCategoryName("");
    }

    /**
     * Uses the bundled drawable when the cover URI is a key of thumbnailUrlToResId, setting image,
     * name and shadow at once. Otherwise Glide downloads the cover as a bitmap and sets the same
     * three only when it arrives, and only if the hang-up filter for the activity passes. The id
     * read at the start is compared again in the callback, so a view given another category id in
     * the meantime is left alone.
     */
    private void loadThumbnail(CategoryItem item, BeautyCategoryItem view) {
        long filmId = view.getCategoryItemId();
        URI thumbnailUrl = item.getCoverUri();
        Integer resId= thumbnailUrlToResId.get(thumbnailUrl);

        if (resId != null && view.getCategoryItemId() == filmId) {
            view.setThumbnail(resId);
            view.setCategoryName(item.getName());
            view.setTextShadow(0x99000000, 1f, 2f, 5f);
        } else {
            Activity act = this.activity;
            final BeautyCategoryItem fv = view;
            Glide.with(act)
                .asBitmap()
                .load(thumbnailUrl.toString())
                .into(new SimpleTarget<Bitmap>(){
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (!HangupFilters.forActivity(activity).pass()) {
                            return;
                        }

                        if (fv.getCategoryItemId() == filmId) {
                            fv.setThumbnail(resource);
                            fv.setCategoryName(item.getName());
                            fv.setTextShadow(0x99000000, 1f, 2f, 5f);
                        }
                    }
                });
        }

    }

    private static void setWaiting(boolean isWaiting) {
        if (isWaiting) {
            LoadingDialogs.show(Globals.ActivityType.BeautyTipCategory, R.id.beautyCategoryWaitingCursor);
        } else {
            if (!LoadingDialogs.isShowing(Globals.ActivityType.BeautyTipCategory)) {
                LoadingDialogs.hide(Globals.ActivityType.BeautyTipCategory);
            }
        }
    }

    private void showError(String errorString) {
        LoadingDialogs.showError(Globals.ActivityType.BeautyTipCategory, itemClickListener, errorString);
    }

    /**
     * Returns null before the first version response is parsed, or when the id is not among its
     * categories.
     */
    public CategoryBase getCategoryDetail(long id) {
        if (categoriesById != null && categoriesById.containsKey(id)) {
            return categoriesById.get(id);
        }

        return null;
    }

    /**
     * Packs the cover and caption rectangles, the name and the URL of a category into the preview
     * info exposed by getItemMap.
     */
    private static LookPreviewInfo toCategoryInfo(CategoryItem item) {
        return new LookPreviewInfo(
                item.getCoverRect(),
                item.getTextRect(),
                item.getName(),
                item.getUrl());
    }

    /**
     * Kept in registration order. The same listener can be added twice and is then called twice;
     * removeListener takes out only the first occurrence.
     */
    private final Collection<OnCategoriesChangedListener> listeners = new ArrayList<>();

    public void addListener(OnCategoriesChangedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnCategoriesChangedListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Iterates the list directly, so a listener must not add or remove listeners from inside
     * onDataChanged.
     */
    public void notifyListeners() {
        for (OnCategoriesChangedListener listener : listeners) {
            listener.onDataChanged();
        }
    }

    @FunctionalInterface
    public interface OnCategoriesChangedListener {
        void onDataChanged();
    }
}
