/*
 * Models each entry of the look picker grid as a FlexibleAdapter item, with one BaseItem subclass
 * per kind: original, placeholder, downloaded, premium, shop, collection, payload collection and
 * divider. BaseItem finds its metadata through the item database and reads its favorite flag with
 * a blocking call. It fetches look data lazily through PanelDataCenter and caches it, but never
 * caches the default original look. When bound to a CameraLookItemViewHolder, an item derives an
 * in-place download state from its look type and data, attaches to any download already running,
 * and sets the favorite, hot-sale and how-to views. Subclasses change the data source, thumbnail
 * loading, layout and flags, and collection items also hold an expandable list of children.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.pf.common.base.Preconditions2;
import com.pf.common.network.Download;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.Downloads;
import com.pf.common.network.Pair2;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.ItemRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.ItemRecordDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopTheLookManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.MakeupImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.CollectionDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPWebStoreHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit.LookThumbResolver;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLookHowToUnit;

/**
 * Look effect item. Contains original, placeholder, downloaded, premium, shop, collection and divider items.
 */
public interface LookEffectItem {

    /**
     * @return the item id used as the key of the item.
     */
    @NonNull
    String getItemId();

    /**
     * @return the name of the item to be displayed.
     */
    String getDisplayName();

    /**
     * Loads the thumbnail into the given view.
     */
    void loadThumbnail(ImageView imageView);

    boolean isShop();

    boolean isFavorite();

    public void setFavorite(boolean isFavorite);

    boolean isDataLoaded();

    MakeupItemMetadata getMetadata();

    /**
     * Emits the item's look data; implementations may return cached or shared data instead of
     * fetching.
     */
    Observable<YMKPrimitiveData.PrimitiveResult> observeData();

    /**
     * Badge states for in-place downloads; bindViewHolder derives them from look type and loaded
     * data, and onItemClick toggles between CAN_DOWNLOAD and DOWNLOADING.
     */
    enum InPlaceDownloadState {
        UNKNOWN,
        LOCKED,
        CAN_DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_COMPLETED
    }

    abstract class BaseItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<CameraLookItemViewHolder> implements LookEffectItem {
        /**
         * Loaded with a blocking call when the class is initialized, so the first use of any item
         * type waits for the default look; every subclass shares it as fallback data and as the
         * result for items with no data of their own.
         */
        static final YMKPrimitiveData.PrimitiveResult originalData = PanelDataCenter.getLookItemAsync("default_original_looks").blockingGet();
        /**
         * For the DOWNLOADED constructor argument this becomes BUILT_IN or DOWNLOADED, depending
         * on the fetched data.
         */
        final LookType lookType;

        private final String itemId;
        private boolean favorite;

        /**
         * Null for placeholder and original items and whenever no item record matches the id; the
         * metadata constructor may also pass null.
         */
        private final MakeupItemMetadata metadata;
        /**
         * Stays null until real look data arrives; getData and cacheData never store the default
         * original look here, so isDataLoaded stays false for ids that resolve to it.
         */
        private YMKPrimitiveData.PrimitiveResult cachedData;
        // todo use a better naming
        InPlaceDownloadState downloadState = LookEffectItem.InPlaceDownloadState.UNKNOWN;

        /**
         * Placeholder and original items return before the database lookup and before
         * loadFavorite, so their metadata is null and favorite stays false. The other types look
         * up metadata and the favorite flag.
         */
        BaseItem(@NonNull String itemId, @NonNull LookType lookType) {

            this.itemId = itemId;
            switch (Preconditions2.checkNotNull(lookType)) {
                case PLACEHOLDER:
                case ORIGINAL:
                    metadata = null;
                    this.lookType = lookType;
                    return;
                case DOWNLOADED:
                    // Calling getData here fetches the look data synchronously and caches it, so a
                    // downloaded item normally starts with isDataLoaded true.
                    this.lookType = PanelDataCenter.isBuiltIn(getData()) ? LookType.BUILT_IN : LookType.DOWNLOADED;
                    break;
                default:
                    this.lookType = lookType;
                    break;
            }


            {
                // Metadata is found in two steps: guid to item record, then its metadata id to the
                // makeup item. It stays null when no record exists for this guid.
                ItemRecord itemRecord = ItemRecordDao.getByGuid(YmkDatabase.getReadableDb(), itemId);
                // Metadata is found by resolving the record's metadata id against the makeup item
                // table.
                if (itemRecord != null) {
                    long metadataId = itemRecord.getMetadataId();
                    metadata = MakeupItemDao.getById(YmkDatabase.getReadableDb(), metadataId);
                } else {
                    metadata = null;
                }
            }

            // Runs last because loadFavorite logs toString, which reads lookType and itemId.
            loadFavorite();
        }

        /**
         * Skips the database lookup and the DOWNLOADED to BUILT_IN remapping; with null metadata
         * the id is the empty string.
         */
        BaseItem(@Nullable MakeupItemMetadata metadata, @NonNull LookType lookType) {
            this.metadata = metadata;
            itemId = metadata != null ? metadata.getGuid() : "";

            this.lookType = Preconditions2.checkNotNull(lookType);

            loadFavorite();
        }


        @NonNull
        @Override
        public final String getItemId() {
            // Turns a null or empty id into "", so callers never get null.
            return !TextUtils.isEmpty(itemId) ? itemId : "";
        }

        @Override
        public MakeupItemMetadata getMetadata() {
            return metadata;
        }

        /**
         * Returns cached data when present; otherwise fetches synchronously. A result with the
         * default original guid is swapped for the shared originalData and is not cached, so later
         * calls fetch again.
         */
        public YMKPrimitiveData.PrimitiveResult getData() {
            if (isDataLoaded()) {
                return Preconditions2.checkNotNull(cachedData);
            }

            YMKPrimitiveData.PrimitiveResult data = PanelDataCenter.getLookItem(itemId);
            if ("default_original_looks".equals(data.getGuid()))
                return originalData;
            cachedData = data;
            return cachedData;
        }

        @Override
        public Observable<YMKPrimitiveData.PrimitiveResult> observeData() {
            // Cached data is emitted at once; otherwise the async fetch runs and doOnNext caches
            // each emission, except the default original look.
            if (isDataLoaded()) {
                return Observable.just(Preconditions2.checkNotNull(cachedData));
            }

            return PanelDataCenter.getLookItemAsync(itemId).toObservable()
                    .doOnNext((io.reactivex.functions.Consumer<YMKPrimitiveData.PrimitiveResult>) data -> {
                        cacheData(data);
                    });
        }

        /**
         * Declared to throw Exception so that it fits the RxJava Consumer used in observeData.
         */
        private void cacheData(YMKPrimitiveData.PrimitiveResult data) throws Exception {
            if ("default_original_looks".equals(data.getGuid()))
                return;
            cachedData = data;
        }

        @Override
        public boolean isDataLoaded() {
            return cachedData != null;
        }

        @Override
        public String getDisplayName() {
            // Name priority: metadata name, then the metadata display name, then the look name
            // from the data. Unloaded data falls back to originalData, so this never triggers a
            // fetch.
            if (metadata != null) {
                String name = metadata.getName();
                if (!TextUtils.isEmpty(name))
                    return name;

                String fallbackName = metadata.getDisplayName();
                if (!TextUtils.isEmpty(fallbackName))
                    return fallbackName;
            }

            return PanelDataCenter.getLookName(isDataLoaded() ? getData() : originalData);
        }

        /**
         * False until data is loaded. Only DOWNLOAD, CUSTOM and MAKEUP_PREMIUM source types count
         * as downloadable.
         */
        public boolean isDownloadable() {
            if (!isDataLoaded())
                return false;

            YMKPrimitiveData.SourceType type = getData().getSourceType();
            return type == YMKPrimitiveData.SourceType.DOWNLOAD ||
                    type == YMKPrimitiveData.SourceType.CUSTOM ||
                    type == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
        }

        /**
         * Drives the "new" icon in bindViewHolder; it never starts a fetch, because unloaded data
         * gives false.
         */
        public boolean isFlagged() {
            return isDataLoaded() && getData().isNew();
        }

        /**
         * Stores the value in the data's "new" flag, both in memory and through
         * PanelDataCenter.updateNewFlag. It does nothing for unloaded data or for source types
         * other than DOWNLOAD.
         */
        public void setDownloadFavorite(boolean isFavorite) {
            if (!isDataLoaded())
                return;

            YMKPrimitiveData.PrimitiveResult data = getData();
            if (data.getSourceType() != YMKPrimitiveData.SourceType.DOWNLOAD)
                return;

            data.setNew(isFavorite);

            PanelDataCenter.updateNewFlag(data, isFavorite);
        }

        /**
         * Calls getData, so it may fetch synchronously; a null or empty thumbnail path gives "".
         */
        public String getLabel() {
            String label = getData().getThumbnailPath();
            if (TextUtils.isEmpty(label)) {
                return "";
            }

            return label;
        }

        @Override
        public final boolean isShop() {
            return lookType == LookType.SHOP;
        }

        @Override
        public boolean isFavorite() {
            return favorite;
        }

        @Override
        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        /**
         * Two items with non-empty ids are equal when the ids match, whatever their subclass; if
         * either id is empty, only the same instance is equal.
         */
        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof BaseItem && !TextUtils.isEmpty(itemId)) {
                BaseItem item = (BaseItem) obj;
                if (!TextUtils.isEmpty(item.itemId))
                    return itemId.equals(item.itemId);
            }

            return this == obj;
        }

        /**
         * Built from itemId alone, so items with the same id fall in the same hash bucket.
         */
        @Override
        public final int hashCode() {
            return itemId.hashCode();
        }

        @Override
        public int getLayoutRes() {
            // Chosen from the consultation mode in effect at the time of the call.
            return QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() ?
                    R.layout.camera_effect_grid_item_consultation : R.layout.camera_effect_grid_item;
        }

        public CameraLookItemViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new CameraLookItemViewHolder(view, adapter);
        }

        /**
         * Needs a LookEffectAdapter, because it reads panel data, selected guids, listeners and
         * the disposable registry; any other adapter throws. It sets the base views first, then
         * the download state, the click listener, the favorite and hot-sale views, and finally the
         * how-to views.
         */
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, CameraLookItemViewHolder holder, int position, List<Object> payloads) {
            if (!(adapter instanceof LookEffectAdapter))
                throw new IllegalArgumentException("Incompatible adapter! Need " + LookEffectAdapter.class.getSimpleName() + " but get " + adapter.getClass().getSimpleName());

            final LookEffectAdapter lookAdapter = (LookEffectAdapter) adapter;

            // The lambda captures the position from bind time; touches are handled by the
            // adapter's touch listener.
            holder.itemView.setOnTouchListener((view, event) -> handleTouch(lookAdapter, position, view, event));
            if (lookAdapter.getPanelData().camera.isVideoMode())
                holder.setCheckSelectedVideo();
            else holder.setCheckSelected();
            holder.setImageTag((long) position);
            if (!QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode())
                holder.setNoneSelected(position == 0);

            holder.bindThumbnail(this);
            holder.setThumbName(getDisplayName());
            holder.setNewIconVisible(isFlagged());

            // Types not listed here, such as collections and dividers, keep their current
            // downloadState.
            switch (lookType) {
                case PLACEHOLDER:
                case ORIGINAL:
                case BUILT_IN:
                    holder.showDownloadComplete();
                    break;

                case DOWNLOADED:
                case PREMIUM:
                case VIDEO_CONSULTATION:
                case SHOP: {
                    // The banner applies when data is missing and the panel is not in preview
                    // mode. For example, an unloaded shop item outside preview gives CAN_DOWNLOAD,
                    // a loaded one gives DOWNLOAD_COMPLETED, and a non-selectable item gives
                    // LOCKED.
                    boolean banner = !isDataLoaded() && !(lookAdapter.getPanelData().isPreviewMode());
                    downloadState = isSelectable() ?
                            banner ?
                                    LookEffectItem.InPlaceDownloadState.CAN_DOWNLOAD : LookEffectItem.InPlaceDownloadState.DOWNLOAD_COMPLETED
                            : LookEffectItem.InPlaceDownloadState.LOCKED;
                    holder.setDownloadState(downloadState);
                    // The first position and items without metadata skip the running-download
                    // check.
                    if (position == 0 || getMetadata() == null)
                        break;

                    // Premium looks find their task through the collection downloader; the others
                    // find it by a string download key built from the item id.
                    Download download = lookType == LookType.PREMIUM ?
                            CollectionDownloader.getTask(getItemId())
                            : Downloads.getDownloader(DownloadKey.StringKey.of(getItemId()));
                    // A task found here means a download is already running, so the holder
                    // switches to progress mode.
                    if (download != null) {
                        holder.setDownloadingState();
                        downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOADING;
                        holder.showDownloadProgress();
                        // Subscribes only when the adapter is not tracking this guid as selected.
                        // The subscription is registered with the adapter under the item id, and
                        // progress arrives on the main thread.
                        if (!lookAdapter.selectedGuids.contains(getItemId())) {
                            final LookDownloadTasks.AdapterDownloadListener listener = new LookDownloadTasks.AdapterDownloadListener(lookAdapter);
                            lookAdapter.addDisposableFor(
                                    download.observe(progressPair ->
                                            updateDownloadProgress(holder, progressPair)
                                            , io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                            .subscribe((io.reactivex.functions.Consumer<Pair2.FilePair>) file -> {
                                                this.onDownloadSuccess(listener, holder, file);
                                            }, (io.reactivex.functions.Consumer<Throwable>) error -> {
                                                this.onDownloadFailure(listener, error);
                                            })
                                    , getItemId());
                        } else {
                            // For a guid the adapter already tracks, progress comes from the first
                            // payload if it is a Double fraction; for example, 0.5 gives 50.
                            if (!CollectionUtils.isEmpty(payloads) && payloads.get(0) instanceof Double) {
                                holder.setDownloadProgress((int) (((Double) payloads.get(0)) * 100));
                            }
                        }
                    }
                    break;
                }
            }

            holder.itemView.setOnClickListener(view -> onItemClick(lookAdapter, position, holder, view));

            // Favorites hide the hot-sale badge. Other items show it only while a download is
            // pending, using the shop thumbnail URI when shop metadata exists and null otherwise.
            if (isFavorite()) {
                holder.setFavoriteVisible(true);
                holder.clearHotSale();
                holder.setHotSaleVisible(false);
            } else {
                holder.setFavoriteVisible(false);

                if (isDownloadPending()) {
                    holder.loadHotSaleIcon(ShopTheLookManager.hasMetadata(getItemId()) ?
                            ShopTheLookManager.getThumbnailUri(getItemId())
                            : null);
                    // Visible when shop metadata exists or the item is a collection.
                    holder.setHotSaleVisible(ShopTheLookManager.hasMetadata(getItemId()) ||
                            lookType == LookType.MAKEUP_COLLECTION);
                } else {
                    holder.clearHotSale();
                    holder.setHotSaleVisible(false);
                }
            }

            // Runs last so that a how-to name can replace the name set above.
            bindHowTo(lookAdapter, holder, position);

        }

        /**
         * Returns exactly what the adapter's touch listener returns for this position.
         */
        private static boolean handleTouch(LookEffectAdapter lookAdapter, int pos, View view, MotionEvent event) {
            if (!lookAdapter.touchListener.onTouch(view, event, pos))
                return false;
            return true;
        }


        /**
         * Converts a 0 to 1 fraction to a whole percent by truncation; for example, 0.427 gives
         * 42.
         */
        private static void updateDownloadProgress(CameraLookItemViewHolder holder, Pair2.ProgressPair progressPair) throws Exception {
            holder.setDownloadProgress((int) (progressPair.getDoubleValue() * 100));
        }

        /**
         * Notifies the adapter listener with this item's metadata, then marks the item completed
         * and updates the holder captured at bind time.
         */
        private void onDownloadSuccess(LookDownloadTasks.AdapterDownloadListener listener, CameraLookItemViewHolder holder, Pair2.FilePair file) throws Exception {
            listener.onDownloadComplete(getMetadata());
            downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOAD_COMPLETED;
            holder.showDownloadComplete();

        }

        /**
         * Only reports the removal to the listener; downloadState is left unchanged.
         */
        private void onDownloadFailure(LookDownloadTasks.AdapterDownloadListener listener, Throwable error) throws Exception {
            listener.onDownloadRemoved(getMetadata());
        }

        /**
         * The activation listener runs first. After it, the click only toggles the badge between
         * CAN_DOWNLOAD and DOWNLOADING, and the other states are just logged; no download is
         * started here.
         */
        private void onItemClick(LookEffectAdapter lookAdapter, int pos, CameraLookItemViewHolder holder, View view) {
            if (lookAdapter.itemActivatedListener != null) {
                lookAdapter.itemActivatedListener.onItemActivated(view, pos);
            }

            switch (downloadState) {
                case CAN_DOWNLOAD:
                    downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloadProgress();
                    break;

                case DOWNLOADING:
                    downloadState = LookEffectItem.InPlaceDownloadState.CAN_DOWNLOAD;
                    holder.showDownloadButton();
                    break;

                case LOCKED:
                    Log.d("BaseItem", "from StateLocked to StateLocked");
                    break;

                case DOWNLOAD_COMPLETED:
                    Log.d("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                    break;

                case UNKNOWN:
                    Log.d("BaseItem", "state " + downloadState);
                    break;
            }
        }

        boolean isDownloading() {
            return LookEffectItem.InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        /**
         * Only shop items can be pending, and only until they reach DOWNLOAD_COMPLETED;
         * CollectionItem replaces this rule.
         */
        boolean isDownloadPending() {
            return isShop() && downloadState != LookEffectItem.InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        private static boolean isConsultationHowTo(String lookID) {
            return QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() &&
                    ConsultationLookHowToUnit.isHowToLook(lookID);
        }

        /**
         * In consultation mode, a how-to look at the selected position gets its how-to name. Every
         * other case hides the how-to, shopping cart and free sample views, while the how-to case
         * leaves them as they were.
         */
        private void bindHowTo(LookEffectAdapter lookAdapter, CameraLookItemViewHolder holder, int pos) {
            if (isConsultationHowTo(getItemId()) && isHowToFor(lookAdapter, this, pos)) {
                holder.setThumbName(ConsultationLookHowToUnit.getHowToName(getItemId()));
            } else {
                holder.setHowToVisible(false);
                holder.setShoppingCartVisible(false);
                holder.setFreeSampleVisible(false);
            }
        }

        private boolean isHowToFor(LookEffectAdapter lookAdapter, LookEffectItem item, int pos) {
            return lookAdapter.getSelectedPosition() == pos && ConsultationLookHowToUnit.isHowToLook(item.getItemId());
        }

        /**
         * Blocks the constructing thread for up to five seconds waiting for the first favorite
         * value. On a timeout or error it logs a warning and favorite keeps its prior value, which
         * is false at construction.
         */
        private void loadFavorite() {

            try {
                favorite = PanelDataCenter.isFavoriteLook(itemId).timeout(5L, TimeUnit.SECONDS).blockingFirst();
            } catch (Throwable e) {
                Log.w("BaseItem", toString(), e);
            }

            Log.d("BaseItem", toString() + " isFavorite=" + favorite);

        }

        /**
         * Used in the favorite log lines, so it must work while construction is still running.
         */
        public String toString() {
            return "type=" + lookType + " id=" + itemId;
        }

        /**
         * Feeds the LOCKED decision in bindViewHolder; it returns true here.
         */
        public boolean isSelectable() {
            return true;
        }
    }

    /**
     * Uses a fixed id and the shared default data. Being an ORIGINAL type, it has no metadata and
     * favorite stays false.
     */
    final class OriginalItem extends BaseItem {

        OriginalItem() {
            super("default_original_looks", LookType.ORIGINAL);
        }

        @Override
        public YMKPrimitiveData.PrimitiveResult getData() {
            return originalData;
        }

        @Override
        public Observable<YMKPrimitiveData.PrimitiveResult> observeData() {
            return Observable.just(originalData);
        }


        @Override
        public void loadThumbnail(ImageView imageView) {

            Context context = imageView.getContext();
            // The thumbnail is skipped when the activity's hang-up check fails.
            if (context instanceof Activity && !HangupFilters.forActivity((Activity) context).pass())
                return;

            // The resource id comes from LookThumbResolver, and the natural default drawable shows
            // while it loads.
            Glide
                    .with(context)
                    .load(Integer.valueOf(LookThumbResolver.thumbResId()))
                    .apply(new RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
        }

        /**
         * Reports loaded so the display name and download logic treat the default data as this
         * item's own.
         */
        @Override
        public boolean isDataLoaded() {
            return true;
        }

        @Override
        public boolean isFlagged() {
            return false;
        }

    }

    /**
     * A blank entry with the shared default data, an empty name and only the default drawable as
     * its thumbnail.
     */
    final class PlaceholderItem extends BaseItem {

        PlaceholderItem(@NonNull String itemId) {
            super(itemId, LookType.PLACEHOLDER);
        }

        @Override
        public YMKPrimitiveData.PrimitiveResult getData() {
            return originalData;
        }

        @Override
        public Observable<YMKPrimitiveData.PrimitiveResult> observeData() {
            return Observable.just(originalData);
        }

        @Override
        public String getDisplayName() {
            return "";
        }

        @Override
        public void loadThumbnail(ImageView imageView) {

            Context context = imageView.getContext();
            // The drawable is set only when the context is an Activity that passes the hang-up
            // check; other contexts leave the view as it was.
            if (context instanceof Activity && HangupFilters.forActivity((Activity) context).pass())
                imageView.setImageResource(R.drawable.store_natural_default);
        }
    }

    /**
     * Thumbnail from the look data's thumbnail path. Unloaded items first show the default
     * drawable, then apply the image when observeData delivers on the main thread, and errors are
     * only logged.
     */
    class DownloadedItem extends BaseItem {
        public DownloadedItem(@NonNull String itemId) {
            super(itemId, LookType.DOWNLOADED);
        }

        @Override
        public void loadThumbnail(ImageView imageView) {

            if (isDataLoaded()) {
                applyImage(imageView, getData());
            } else {
                Context context = imageView.getContext();
                if (context instanceof Activity && HangupFilters.forActivity((Activity) context).pass())
                    imageView.setImageResource(R.drawable.store_natural_default);
                observeData().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((io.reactivex.functions.Consumer<YMKPrimitiveData.PrimitiveResult>) data -> {
                            applyImage(imageView, data);
                        }, LogErrorConsumer.INSTANCE);
            }
        }

        /**
         * Asset URLs are turned into Android asset URIs and other paths are read as files; nothing
         * loads when the activity fails the hang-up check.
         */
        private void applyImage(ImageView imageView, YMKPrimitiveData.PrimitiveResult data) {
            Context context = imageView.getContext();

            String imagePath = data.getThumbnailPath();
            if (context instanceof Activity && !HangupFilters.forActivity((Activity) context).pass())
                return;

            RequestManager glider = Glide
                    .with(context);
            (AssetUtils.isAssetUrl(imagePath)
                    ? glider.load(Uri.parse(AssetUtils.toAndroidAssetUri(imagePath))) :
                    glider.load(new File(imagePath)))
                    .apply(new RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
        }
    }

    /**
     * Differs from DownloadedItem only in layout; its type is still DOWNLOADED or BUILT_IN as the
     * data decides.
     */
    class PremiumDownloadedItem extends LookEffectItem.DownloadedItem {
        public PremiumDownloadedItem(@NonNull String itemId) {
            super(itemId);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_premium_grid_item;
        }
    }

    /**
     * Fetches data in the constructor so it is cached before the first bind. A SHOP type makes
     * isShop true and isDownloadPending depend on downloadState.
     */
    final class ShopItem2 extends BaseItem {
        ShopItem2(@Nullable MakeupItemMetadata metadata) {
            super(metadata, LookType.SHOP);
            getData();
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            // The EMPTY sentinel is compared by identity; for it, nothing is loaded and the view
            // keeps its previous image.
            if (getMetadata() == MakeupItemMetadata.EMPTY)
                return;

            MakeupImageLoader.loadMakeupImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean isFlagged() {
            return false;
        }
    }

    /**
     * Premium look that can be built from metadata or from an id; shopId is kept for callers and
     * may be null.
     */
    class PremiumItem extends LookEffectItem.BaseItem {

        private final String shopId;

        PremiumItem(@Nullable MakeupItemMetadata metadata, @Nullable String shopId) {
            super(metadata, LookType.PREMIUM);
            // Fetches data synchronously before shopId is assigned, which is fine because getData
            // does not read it.
            getData();
            this.shopId = shopId;
        }

        PremiumItem(@NonNull String itemId, @Nullable String shopId) {
            super(itemId, LookType.PREMIUM);
            getData();
            this.shopId = shopId;
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            // Without usable metadata the thumbnail comes from the look data path, as in
            // DownloadedItem; otherwise the makeup image loader uses the metadata.
            if (getMetadata() == MakeupItemMetadata.EMPTY || getMetadata() == null) {
                if (isDataLoaded()) {
                    applyImage(imageView, getData());
                } else {
                    Context context = imageView.getContext();
                    if (context instanceof Activity && HangupFilters.forActivity((Activity) context).pass())
                        imageView.setImageResource(R.drawable.store_natural_default);
                    observeData().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((io.reactivex.functions.Consumer<YMKPrimitiveData.PrimitiveResult>) data -> {
                                applyImage(imageView, data);
                            }, LogErrorConsumer.INSTANCE);
                }

            } else {
                MakeupImageLoader.loadMakeupImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
            }
        }

        private void applyImage(ImageView imageView, YMKPrimitiveData.PrimitiveResult data) {
            Context context = imageView.getContext();

            String imagePath = data.getThumbnailPath();
            if (context instanceof Activity && !HangupFilters.forActivity((Activity) context).pass())
                return;

            RequestManager glider = Glide
                    .with(context);
            (AssetUtils.isAssetUrl(imagePath)
                    ? glider.load(Uri.parse(AssetUtils.toAndroidAssetUri(imagePath))) :
                    glider.load(new File(imagePath)))
                    .apply(new RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
        }

        /**
         * Needs both a premium subscription and the base downloadable source types.
         */
        @Override
        public boolean isDownloadable() {
            return IAPInfo.getInstance().isPremium() && super.isDownloadable();
        }

        @Override
        public boolean isFlagged() {
            return false;
        }

        String getShopId() {
            return shopId;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, CameraLookItemViewHolder holder, int position, List<Object> payloads) {
            super.bindViewHolder(adapter, holder, position, payloads);
            // Not every layout has the button, so a null result is skipped; the button shows only
            // on the selected position for users without premium.
            final View shop = holder.itemView.findViewById(R.id.shopButton);
            LookEffectAdapter lookAdapter = (LookEffectAdapter) adapter;
            if (shop != null)
                shop.setVisibility(position == lookAdapter.getSelectedPosition() && !IAPInfo.getInstance().isPremium() ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_premium_grid_item;
        }
    }

    /**
     * Expandable parent keyed by the collection GUID. Its data is the shared default and counts as
     * loaded, and its children are added in order through addChild.
     */
    class CollectionItem extends LookEffectItem.BaseItem
            implements eu.davidea.flexibleadapter.items.IExpandable<CameraLookItemViewHolder, LookEffectItem.BaseItem> {
        protected final List<LookEffectItem.BaseItem> children = new ArrayList<>();

        private final IAPWebStoreHelper.Payload payload;

        private boolean expanded;

        CollectionItem(@NonNull IAPWebStoreHelper.Payload payload) {
            super(payload.collectionGUID, LookType.MAKEUP_COLLECTION);
            this.payload = payload;
        }

        @Override
        public YMKPrimitiveData.PrimitiveResult getData() {
            return originalData;
        }

        @Override
        public Observable<YMKPrimitiveData.PrimitiveResult> observeData() {
            return Observable.just(originalData);
        }

        /**
         * Named after the first child, or empty when there are no children yet.
         */
        @Override
        public String getDisplayName() {
            return !CollectionUtils.isEmpty(children) ? children.get(0).getDisplayName() : "";
        }

        /**
         * Pending while the user lacks premium and the collection is collapsed; together with the
         * MAKEUP_COLLECTION check in bindViewHolder, this shows the hot-sale badge.
         */
        @Override
        boolean isDownloadPending() {
            return !IAPInfo.getInstance().isPremium() && !isExpanded();
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            // When the payload lists sub-items, children must already hold at least one item,
            // because the first child's metadata is read.
            String guid = !CollectionUtils.isEmpty(payload.subItems) ? payload.subItems.get(0).guid : null;

            MakeupItemMetadata metadata =
                    guid == null ?
                            MakeupItemMetadata.EMPTY :
                            children.get(0).metadata;
            // No thumbnail is loaded for the EMPTY sentinel, which also stands for a payload
            // without sub-items.
            if (metadata == MakeupItemMetadata.EMPTY)
                return;

            MakeupImageLoader.loadMakeupImage(metadata, imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        @Override
        public List<LookEffectItem.BaseItem> getSubItems() {
            return children;
        }

        void addChild(LookEffectItem.BaseItem item) {
            children.add(item);
        }

        /**
         * Counts children only while expanded; a collapsed or empty collection gives 0.
         */
        int getChildCount() {
            return isExpanded() && !CollectionUtils.isEmpty(getSubItems())
                    ? getSubItems().size()
                    : 0;
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return payload;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, CameraLookItemViewHolder holder, int position, List<Object> payloads) {
            super.bindViewHolder(adapter, holder, position, payloads);
            // The layout must contain the back button, because its lookup is not checked for null.
            // The back button shows and the name hides while expanded.
            holder.itemView.findViewById(R.id.backCollection).setVisibility(isExpanded() ? View.VISIBLE : View.GONE);
            holder.setThumbNameVisibility(isExpanded() ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean isDataLoaded() {
            return true;
        }

        @Override
        public boolean isFlagged() {
            return false;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_collection_grid_item;
        }

        @Override
        public int getExpansionLevel() {
            // Collections sit at the top level of the expandable hierarchy.
            return 0;
        }

    }

    /**
     * Collection variant in which "available" decides isDataLoaded and "hidden" controls the new
     * flag, with metadata fixed to the EMPTY sentinel.
     */
    class PayloadLookItem extends CollectionItem {
        private final boolean available;
        private boolean hidden;
        private YMKPrimitiveData.PrimitiveResult data;

        PayloadLookItem(@NonNull IAPWebStoreHelper.Payload payload, boolean available, boolean hidden) {
            super(payload);
            this.available = available;

            this.hidden = hidden;
        }

        @Override
        public boolean isFlagged() {
            // The new icon shows until setDownloadFavorite(false) hides it.
            return !hidden;
        }

        @Override
        public void setDownloadFavorite(boolean isFavorite) {
            // Changes only the local hidden flag and does not touch stored look data.
            hidden = !isFavorite;
        }

        @Override
        public boolean isDataLoaded() {
            return available;
        }

        @Override
        public MakeupItemMetadata getMetadata() {
            // Reports the EMPTY sentinel instead of the metadata resolved in the constructor.
            return MakeupItemMetadata.EMPTY;
        }

        @Override
        void addChild(LookEffectItem.BaseItem item) {
            // Only the first added child's look data is kept and used for the thumbnail; later
            // children do not replace it.
            if (data == null) {
                // the first child's look data is used for the thumbnail
                data = PanelDataCenter.getLookItem(item.itemId);
            }

            super.addChild(item);
        }

        @Override
        public void loadThumbnail(ImageView imageView) {

            // Falls back to the collection thumbnail, taken from the first child's metadata, when
            // no data is kept or when it is the default original look.
            if (data == null || PanelDataCenter.isDefaultOriginalLook(data.getGuid())) {
                super.loadThumbnail(imageView);
                return;
            }

            {
                String imagePath = data.getThumbnailPath();
                Context context = imageView.getContext();
                // This path checks only whether the activity is alive, not the hang-up filter, and
                // falls back to the collection thumbnail when it is not alive.
                if (context instanceof Activity && !HangupFilters.isActivityAlive((Activity) context)) {
                    super.loadThumbnail(imageView);
                    return;
                }

                RequestManager glider = Glide
                        .with(context);

                (AssetUtils.isAssetUrl(imagePath)
                        ? glider.load(Uri.parse(AssetUtils.toAndroidAssetUri(imagePath))) :
                        glider.load(new File(imagePath)))
                        .apply(new RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
            }
        }

    }

    /**
     * Separator in the grid. The constructor still runs the record lookup and the favorite query
     * for its fixed id.
     */
    final class DividerItem extends LookEffectItem.BaseItem {

        DividerItem() {
            super("collection_divider", LookType.DIVIDER);
        }

        @Override
        public YMKPrimitiveData.PrimitiveResult getData() {
            return originalData;
        }


        @Override
        public Observable<YMKPrimitiveData.PrimitiveResult> observeData() {
            return Observable.just(originalData);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_divider_grid_item;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, CameraLookItemViewHolder holder, int position, List<Object> payloads) {
            // Binding only shows the divider, so no touch or click listeners, name or download
            // state are set.
            holder.setDividerVisible(true);
        }

        @Override
        public void loadThumbnail(ImageView imageView) {

        }

        @Override
        public boolean isDataLoaded() {
            // Reports not loaded, so the base display-name and downloadable checks would treat it
            // as having no data.
            return false;
        }

        @Override
        public String getDisplayName() {
            return "";
        }

        @Override
        public boolean isFlagged() {
            return false;
        }
    }


}
