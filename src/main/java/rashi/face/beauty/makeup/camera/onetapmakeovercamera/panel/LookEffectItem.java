/*
 * Models the items of the look panel list. The interface states what the list asks of a look, and
 * an abstract FlexibleAdapter item binds each look to a LookItemViewHolder inside a LookAdapter. A
 * base item either looks up its metadata in the database by key or is given it directly. It then
 * loads its favourite flag asynchronously and caches the look primitive from PanelDataCenter once
 * a non-default result arrives; that cache is what isLoaded reports. Binding derives an in-place
 * download state from downloadability, load state and any running Download, and clicks then toggle
 * that state. The concrete kinds differ mainly in how they load thumbnails and whether they can be
 * downloaded.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.pf.common.network.Download;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.Downloads;
import com.pf.common.network.Pair2;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.ymk.model.YMKPrimitiveData.PrimitiveResult;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;

import java.io.File;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.ItemRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.ItemRecordDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter.ImageType;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopTheLookManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.MakeupImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit.LookThumbResolver;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLookHowToUnit;

/** Defines interface of a "Look" panel item. */

public interface LookEffectItem {

    /** Get the key of this item. It is also the identity of this item. */
    String getKey();
    /** Get the metadata of this item.
     *  Some {@link LookEffectItem}s may not have metadata.
     * */
    @Nullable
    MakeupItemMetadata getMetadata();

    /** will return cached result if it is loaded. Otherwise will invoke
     * {@link PanelDataCenter#observePrimitive(String)} and wait the callback*/
    io.reactivex.Observable<PrimitiveResult> observePrimitive();
    /** Check if the primitive of this item is loaded. */
    boolean isLoaded();
    /** Get display name of this item. */
    String getName();

    /** Load the thumbnail of this item into the view. */
    void loadThumbnail(ImageView imageView);

    /** Check if the item was downloaded or customized by the user. */
    boolean isDownloaded();
    /**
     * Whether binding may leave the item unlocked; false puts the item into the LOCKED download
     * state whatever its load state.
     */
    boolean isDownloadable();
    /**
     * Among the items defined below, only ThumbnailLookItem answers true.
     */
    boolean isInteractive();

    /**
     * Reads the in-memory flag, which BaseLookItem fills from PanelDataCenter after construction,
     * so it reads false until that answer arrives.
     */
    boolean isFavorite();
    /**
     * Changes only the in-memory flag; nothing here writes it back to storage.
     */
    void setFavorite(boolean favorite);

    /**
     * In BaseLookItem only loaded looks whose source is DOWNLOAD are changed, both on the
     * primitive and through PanelDataCenter; other sources are left as they are.
     */
    void updateFlag(boolean isNew);

    /** What the look list asks of an item before a long press or a consultation barrier. */
    interface LookEffectStatus extends LookEffectItem {
        /** A look the user made (its source is CUSTOM). */
        boolean isCustomLook();
        /** The original look, which is no look at all. */
        boolean isDefaultLook();
        /** A long press opens the favourite/edit menu only on a loaded look. */
        boolean supportsLongPress();
        /** In a locked consultation a long press on such a look shows the barrier. */
        boolean requiresBarrier();
    }

    /**
     * Defines enum of the download state used by the InPlace.
     */
    enum InPlaceDownloadState {
        /**
         * State before the first bind sets one; a click in this state only logs.
         */
        UNKNOWN,
        /**
         * Chosen when isDownloadable is false; clicks keep it.
         */
        LOCKED,
        /**
         * Downloadable but neither loaded nor marked all-downloaded by the adapter state; a click
         * moves it to DOWNLOADING.
         */
        CAN_DOWNLOAD,
        /**
         * Set while a Download exists for the key, or by a click from CAN_DOWNLOAD; a further
         * click moves it back to CAN_DOWNLOAD.
         */
        DOWNLOADING,
        /**
         * Set when the item is loaded or all looks are downloaded, or when a tracked download
         * succeeds; it also suppresses the shop button.
         */
        DOWNLOAD_COMPLETED
    }

    /**
     * Identity is the key, and the load state is the cached primitive. The download state lives on
     * the item, not on the holder, so it survives rebinding.
     */
    abstract class BaseLookItem extends AbstractFlexibleItem<LookItemViewHolder> implements LookEffectStatus {
        /** Reference to the look "default_original_looks". */
        static final PrimitiveResult DEFAULT_LOOK
                = PanelDataCenter.getLookItem("default_original_looks");

        /**
         * May be empty when built from null metadata; getKey then answers "".
         */
        private final String key;
        /**
         * Null when no item record or metadata row matches the key, or when the item was built
         * with null metadata.
         */
        private final MakeupItemMetadata metadata;
        /**
         * Null until a lookup returns a primitive whose guid is not the default look; in this base
         * a non-null value is exactly what isLoaded means.
         */
        private PrimitiveResult cachedPrimitive;
        private boolean favorite;

        /**
         * Package-visible and rewritten on each bind, click and download result; read by
         * isDownloading and needsShopButton.
         */
        InPlaceDownloadState downloadState = InPlaceDownloadState.UNKNOWN;

        /**
         * Looks up metadata in two steps: the item record found by guid gives a metadata id, and
         * that id gives the metadata row.
         */
        BaseLookItem(String key) {
            this.key = key;
            // find the metadata by the look key
            ItemRecord itemRecord = ItemRecordDao.getByGuid(YmkDatabase.getReadableDb(), key);
            if (itemRecord!=null) {
                final long metadataId = itemRecord.getMetadataId();
                metadata = MakeupItemDao.getById(YmkDatabase.getReadableDb(), metadataId);
            } else {
                this.metadata = null;
            }
            // Starts the asynchronous favourite lookup; favorite stays false until it answers.
            loadFavoriteState();
        }

        BaseLookItem(MakeupItemMetadata metadata) {
            this.metadata = metadata;
            // Null metadata gives an empty key, so such an item is equal only to itself.
            this.key = (metadata != null) ? metadata.getGuid() : "";
            loadFavoriteState();
        }

        @Override
        public final String getKey() {
            // Null and empty keys both come out as "".
            return !TextUtils.isEmpty(key) ? key : "";
        }

        @Override
        public MakeupItemMetadata getMetadata() {
            return metadata;
        }

        /**
         * Returns the cache when loaded; otherwise asks PanelDataCenter synchronously. A result
         * carrying the default look's guid is not cached and DEFAULT_LOOK is returned instead, so
         * isLoaded stays false and the next call asks again.
         */
        public PrimitiveResult getPrimitive() {
            if (isLoaded()) {
                return cachedPrimitive;
            } else {
                final PrimitiveResult result = PanelDataCenter.getLookItem(key);
                if (!"default_original_looks".equals(result.getGuid())) {
                    cachedPrimitive = result;
                    return cachedPrimitive;
                } else {
                    return DEFAULT_LOOK;
                }
            }
        }

        @Override
        public io.reactivex.Observable<PrimitiveResult> observePrimitive() {
            // Asynchronous counterpart of getPrimitive. A cached primitive is emitted at once;
            // otherwise the lookup's value passes through cachePrimitive under the same
            // default-guid rule. Unlike getPrimitive, a default-guid result is emitted as it came
            // rather than replaced by DEFAULT_LOOK.
            if (isLoaded()) {
                return io.reactivex.Observable.just(cachedPrimitive);
            } else {
                return PanelDataCenter.getLookItemAsync(key).toObservable()
                        .doOnNext((Consumer<PrimitiveResult>) this::cachePrimitive);
            }
        }

        private void cachePrimitive(PrimitiveResult result) throws Exception {
            if (!"default_original_looks".equals(result.getGuid())) {
                cachedPrimitive = result;
            }
        }

        @Override
        public boolean isLoaded() {
            return cachedPrimitive!=null;
        }

        @Override
        public String getName() {
            // use metadata from database
            if (metadata != null) {
                // Name order: metadata display name, then metadata name, then the name
                // PanelDataCenter derives from the primitive; an empty value falls through to the
                // next source.
                final String displayName = metadata.getDisplayName();
                if (!TextUtils.isEmpty(displayName)) {
                    return displayName;
                } else {
                    final String lookName = metadata.getName();
                    if (!TextUtils.isEmpty(lookName)) {
                        return lookName;
                    }
                }
            }
            return PanelDataCenter.getLookName(getPrimitive());
        }

        @Override
        public boolean isDownloaded() {
            // Unloaded items count as not downloaded, so getPrimitive below takes the cached
            // value.
            if (!isLoaded()) {
                return false;
            }
            final PrimitiveResult primitive = getPrimitive();
            final SourceType sourceType = primitive.getSourceType();
            // Only DOWNLOAD and CUSTOM sources count; any other source type answers false.
            if (sourceType == SourceType.DOWNLOAD || sourceType == SourceType.CUSTOM) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isSupportVideo() {
            // For an unloaded item this does a synchronous lookup; several subclasses override it
            // to answer false outright.
            final PrimitiveResult primitive = getPrimitive();
            return primitive.isSupportVideo();
        }

        @Override
        public void updateFlag(boolean isNew) {
            if (isLoaded()) {
                PrimitiveResult primitiveResult = getPrimitive();
                if(primitiveResult.getSourceType() == SourceType.DOWNLOAD) {
                    primitiveResult.setNewFlag(isNew);
                    PanelDataCenter.updateNewFlag(primitiveResult, isNew);
                }
            }
        }

        /**
         * Base answer; MakeupLookItem overrides it to true, which enables the hot-sale logic in
         * bindViewHolder.
         */
        public boolean hasShopAction() {
            return false;
        }

        @Override
        public boolean isCustomLook() {
            return isLoaded() && getPrimitive().getSourceType() == SourceType.CUSTOM;
        }

        @Override
        public boolean isDefaultLook() {
            return "default_original_looks".equals(getKey());
        }

        @Override
        public boolean supportsLongPress() {
            // The default look never gets a long press, although DefaultLookItem reports itself
            // loaded.
            return isLoaded() && !isDefaultLook();
        }

        @Override
        public boolean requiresBarrier() {
            return isLoaded() && !isDefaultLook();
        }

        /**
         * Null and empty thumbnail paths both come out as "".
         */
        public String getPath() {
            final String path = getPrimitive().getThumbnailPath();
            if (TextUtils.isEmpty(path)) {
                return "";
            } else {
                return path;
            }
        }

        @Override
        public boolean isFavorite() {
            return favorite;
        }

        @Override
        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        @Override
        public boolean equals(Object o) {
            // Items compare by key only when both keys are non-empty; otherwise only the same
            // instance is equal.
            if (o instanceof BaseLookItem && !TextUtils.isEmpty(key)) {
                final BaseLookItem anotherItem = (BaseLookItem) o;
                if (!TextUtils.isEmpty(anotherItem.key)) {
                    // compares the keys
                    return key.equals(anotherItem.key);
                }
            }
            return this == o;
        }

        @Override
        public int getLayoutRes() {
            // Consultation mode swaps in its own grid layout; the mode is read on each call.
            return QuickLaunchState.isConsultationMode() ? R.layout.camera_effect_grid_item_consultation : R.layout.camera_effect_grid_item;
        }

        @Override
        public LookItemViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new LookItemViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LookItemViewHolder holder, int position, List<Object> payloads) {
            // Binding relies on LookAdapter fields and listeners, so any other adapter is rejected
            // with IllegalArgumentException.
            if (!(adapter instanceof LookAdapter)) {
                throw new IllegalArgumentException("Incompatible adapter! Need "+LookAdapter.class.getSimpleName()
                    + " but get " + adapter.getClass().getSimpleName());
            }
            final LookAdapter lookAdapter = (LookAdapter) adapter;
            holder.deleteIcon.setOnClickListener(v -> {
                // A tap on a disabled icon is ignored. Otherwise deletion is disabled before the
                // listener is told, so a second tap does nothing. The position passed is the one
                // captured at bind time.
                if (!holder.deleteIcon.isEnabled()) {
                    return;
                }
                holder.setDeletable(false);
                lookAdapter.deleteListener.onDelete(position);
            });

            // deletable state depends on the editor state
            holder.setDeletable(isShoppable(lookAdapter, this));

            holder.itemView.setOnTouchListener((v, event) -> lookAdapter.touchListener.onTouch(v, event, position));

            // The check icon follows the panel's video or photo mode.
            final boolean isVideoMode = lookAdapter.panelState.isVideoMode();
            if (isVideoMode) {
                holder.setVideoCheckIcon();
            } else {
                holder.setPhotoCheckIcon();
            }

            // The bound position is stored on the holder as a Long tag.
            holder.setTag(Long.valueOf(position));

            // Outside consultation mode only position 0 shows the effect border; in consultation
            // mode the border is left untouched.
            if (!QuickLaunchState.isConsultationMode()) {
                // update visibility of the effect border
                holder.setEffectVisible(position == 0);
            }

            // update UI
            holder.loadThumbnail(this);
            holder.setName(getName());
            // For an unloaded item the new badge comes from a fresh lookup on each bind.
            holder.setNewIconVisible(getPrimitive().isNew());

            // downloaded state
            final boolean isDownloaded = isLoaded() || lookAdapter.getState().isAllDownloaded();
            // LOCKED takes precedence; then loaded or all-downloaded gives DOWNLOAD_COMPLETED, and
            // anything else gives CAN_DOWNLOAD. For example, a ThumbnailLookItem with locked
            // metadata binds as LOCKED even when loaded.
            if (!isDownloadable()) {
                downloadState = InPlaceDownloadState.LOCKED;
            } else if (isDownloaded) {
                downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
            } else {
                downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
            }
            holder.setDownloadState(downloadState);

            // Position 0 and items without metadata never check for a running download. When a
            // Download exists for the key, DOWNLOADING replaces the state chosen above.
            if (position != 0 && getMetadata() != null) {
                final Download download = Downloads.getDownloader(DownloadKey.StringKey.of(getKey()));

                if (download != null) {
                    holder.setDownloadingState();
                    downloadState = InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    // A key not yet in downloadingKeys gets a subscription to progress and result
                    // on the main thread, and the adapter tracks it under that key. Keys already
                    // present are not subscribed again; their progress comes from the bind payload
                    // instead.
                    if (!lookAdapter.downloadingKeys.contains(getKey())) {
                        final LookDownloadHelper.Session session = new LookDownloadHelper.Session(lookAdapter);
                        lookAdapter.trackDownload(download.observe(pair -> updateProgress(holder, pair), AndroidSchedulers.mainThread())
                                .subscribe((Consumer<Pair2.FilePair>) filePair -> onDownloadSuccess(session, holder, filePair),
                                        (Consumer<Throwable>) throwable -> onDownloadFailure(session, throwable)), getKey());
                    } else {
                        if (!CollectionUtils.isEmpty(payloads) && (payloads.get(0) instanceof Double)) {
                            // A Double payload is read as a fraction. For example, 0.42 shows as
                            // 42, and the int cast truncates, so 0.999 shows as 99.
                            holder.setDownloadProgress((int) (((Double) payloads.get(0)) * 100));
                        }
                    }
                }
            }

            // The adapter's click listener runs before the state switch.
            holder.itemView.setOnClickListener(v -> onItemClick(lookAdapter, position, holder, v));

            // A favourite hides the hot-sale badge. Otherwise the badge is considered only when
            // needsShopButton holds.
            if (this.isFavorite()) {
                holder.setFavoriteVisible(true);
                holder.clearHotSale();
                holder.setHotSaleVisible(false);
            } else {
                holder.setFavoriteVisible(false);
                if (needsShopButton()) {
                    holder.loadHotSaleIcon(ShopTheLookManager.hasMetadata(getKey()) ? ShopTheLookManager.getThumbnailUri(getKey()) : null);
                    // Visible only when isShoppable is false and ShopTheLookManager has metadata
                    // for the key; the icon URI above is null when it has none.
                    holder.setHotSaleVisible(isShoppable(lookAdapter, this) || !ShopTheLookManager.hasMetadata(getKey()) ? false : true);
                } else {
                    holder.clearHotSale();
                    holder.setHotSaleVisible(false);
                }
            }

            // consultation
            bindConsultation(lookAdapter, holder, position);
        }

        /**
         * The adapter listener is called first, then the local state flips. CAN_DOWNLOAD and
         * DOWNLOADING toggle each other and swap the holder's icon, and the other states only log.
         * The flip touches only this item and holder.
         */
        private void onItemClick(LookAdapter lookAdapter, int position, LookItemViewHolder holder, View v) {
            if (lookAdapter.clickListener != null) {
                lookAdapter.clickListener.onItemClick(v, position);
            }
            switch (downloadState) {
                case UNKNOWN:
                    Log.d("BaseItem", "state " + downloadState);
                    break;

                case LOCKED:
                    Log.d("BaseItem", "from StateLocked to StateLocked");
                    break;

                case CAN_DOWNLOAD:
                    downloadState = InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    break;

                case DOWNLOADING:
                    downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
                    holder.showDownloadIcon();
                    break;

                case DOWNLOAD_COMPLETED:
                    Log.d("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                    break;
            }
        }

        /**
         * Reads the state set by the last bind, click or download result.
         */
        boolean isDownloading() {
            return InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        private boolean needsShopButton() {
            // Wants the shop button only for items with a shop action that have not reached
            // DOWNLOAD_COMPLETED.
            return hasShopAction() && downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        /**
         * True in consultation mode when the adapter is editing and the item is downloaded.
         */
        private boolean isShoppable(LookAdapter lookAdapter, LookEffectItem lookEffectItem) {
            return QuickLaunchState.isConsultationMode() && lookAdapter.isEditing() && lookEffectItem.isDownloaded();
        }

        private static boolean isConsultationLook(String lookKey) {
            return QuickLaunchState.isConsultationMode() && ConsultationLookHowToUnit.isHowToLook(lookKey);
        }

        private void bindConsultation(LookAdapter lookAdapter, LookItemViewHolder holder, int position) {
            // The how-to action button shows only for a how-to look in consultation mode bound at
            // the adapter's how-to position. Every other bind hides the how-to, cart and
            // free-sample controls, which clears them from a recycled holder.
            if (isConsultationLook(getKey()) && isHowToPosition(lookAdapter, this, position)) {
                holder.showActionButton(ConsultationLookHowToUnit.getHowToAction(getKey()));
            } else {
                holder.setHowToVisible(false);
                holder.setShoppingCartVisible(false);
                holder.setFreeSampleVisible(false);
            }
        }

        // Check the look is used by consultation and is how-to position
        private boolean isHowToPosition(LookAdapter lookAdapter, LookEffectItem lookEffectItem, int position) {
            return (lookAdapter.getHowToPosition() == position) && ConsultationLookHowToUnit.isHowToLook(lookEffectItem.getKey());
        }

        private void loadFavoriteState()  {
            io.reactivex.Observable<Boolean> single= PanelDataCenter.isFavoriteLook(key);
            // The returned Disposable is discarded. The flag is set on the main thread, and errors
            // are only logged, leaving favorite false.
            single.observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) this::onFavoriteLoaded, (Consumer<Throwable>) BaseLookItem::onFavoriteLoadError);
        }

        private void onFavoriteLoaded(Boolean favorite) throws Exception {
            Log.d("BaseItem", "FavoriteLookInfoDao.exists succeed is favorite: " + favorite);
            setFavorite(favorite);
        }

        private static void onFavoriteLoadError(Throwable throwable) throws Exception {
            Log.e("BaseItem", "FavoriteLookInfoDao.exists error", throwable);
        }

        private void onDownloadFailure(LookDownloadHelper.Session session, Throwable throwable) throws Exception {
            // Failures go only to the session; the download state and holder are left as they
            // were.
            session.onDownloadFailed(getMetadata());
        }

        private void onDownloadSuccess(LookDownloadHelper.Session session, LookItemViewHolder holder, Pair2.FilePair filePair) throws Exception {
            // The session is told first; then the state becomes DOWNLOAD_COMPLETED and the holder
            // shows the ready icon.
            session.onDownloaded(getMetadata());
            downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
            holder.showDownloadReady();
        }

        private static void updateProgress(LookItemViewHolder holder, Pair2.ProgressPair pair) throws Exception {
            // Converts the progress fraction to a whole percent, for example 0.375 to 37.
            holder.setDownloadProgress((int) (pair.getDoubleValue() * 100));
        }
    }

    /** An in-place makeup look item which can be downloaded and has a shop action.
     * Functions related to download & delete are in {@link LookAdapter}*/
    final class MakeupLookItem extends BaseLookItem  {
        MakeupLookItem(MakeupItemMetadata metadata) {
            super(metadata);
            // Loads the primitive eagerly, so isLoaded is true from the start when the lookup
            // returns a non-default look.
            getPrimitive();
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            // An identity comparison with the EMPTY metadata instance; for that instance the view
            // is left untouched.
            if (getMetadata() == MakeupItemMetadata.EMPTY) {
                return;
            }
            MakeupImageLoader.loadMakeupImage(getMetadata(), imageView, ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean isDownloadable() {
            return true;
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public boolean isSupportVideo() {
            return false;
        }

        @Override
        public boolean hasShopAction() {
            return true;
        }
    }

    /** A look item which shows the thumbnail of its metadata. */
    final class ThumbnailLookItem extends BaseLookItem  {
        ThumbnailLookItem(MakeupItemMetadata metadata) {
            super(metadata);
            getPrimitive();
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            // Unlike MakeupLookItem, this uses the metadata's THUMBNAIL image type and has no
            // check for EMPTY metadata.
            MakeupImageLoader.loadMakeupImage(getMetadata(), imageView, ImageType.THUMBNAIL, R.drawable.store_natural_default);
        }

        @Override
        public boolean isDownloadable() {
            // Missing metadata counts as not downloadable; otherwise locked metadata makes the
            // item not downloadable.
            if (getMetadata() == null) {
                return false;
            }
            return !getMetadata().isLocked();
        }

        @Override
        public boolean isInteractive() {
            return true;
        }
    }

    /** The item of the default original look. */
    final class DefaultLookItem extends BaseLookItem {
        DefaultLookItem() {
            // The fixed key makes isDefaultLook true and supplies the database lookup in the base
            // constructor.
            super("default_original_looks");
        }

        @Override
        public PrimitiveResult getPrimitive() {
            // Never looks anything up and never fills the cache; isLoaded is overridden below
            // instead.
            return DEFAULT_LOOK;
        }

        @Override
        public io.reactivex.Observable<PrimitiveResult> observePrimitive() {
            return io.reactivex.Observable.just(DEFAULT_LOOK);
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            Context context = imageView.getContext();
            if (context instanceof Activity) {
                // An Activity that fails its hangup filter gets no image; other contexts always
                // load.
                if (!HangupFilters.forActivity((Activity) context).pass()) {
                    return;
                }
            }
            Glide.with(context)
                    .load(LookThumbResolver.thumbResId())
                    .apply(new RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }

        @Override
        public boolean isLoaded() {
            // Reports loaded although the base cache stays null, so the base isDownloaded, which
            // then reads DEFAULT_LOOK, and updateFlag act on the default primitive.
            return true;
        }

        @Override
        public boolean isDownloadable() {
            return true;
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public boolean isSupportVideo() {
            return false;
        }
    }

    /** A look item created from a key; its thumbnail is loaded from the path of the look. */
    class PathLookItem extends BaseLookItem {

        public PathLookItem(String key) {
            // Metadata is resolved from the database through the key.
            super(key);
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            // A loaded item renders at once. Otherwise the placeholder is set only for an Activity
            // context that passes its filter. The image follows when observePrimitive emits on the
            // main thread, which also caches the primitive; errors go to LogErrorConsumer.
            if (isLoaded()) {
                renderPrimitive(imageView, getPrimitive());
            } else {
                Context context = imageView.getContext();
                if (context instanceof Activity) {
                    if (HangupFilters.forActivity((Activity) context).pass()) {
                        imageView.setImageResource(R.drawable.store_natural_default);
                    }
                }
                observePrimitive().observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<PrimitiveResult>) result -> renderResult(imageView, result), LogErrorConsumer.INSTANCE);
            }
        }

        private void renderResult(ImageView imageView, PrimitiveResult result) throws Exception {
            renderPrimitive(imageView, result);
        }

        /**
         * Asset URLs are turned into Android asset URIs, and any other path is loaded as a file.
         * The hangup filter is checked at render time, after any wait for the lookup.
         */
        private void renderPrimitive(ImageView imageView, PrimitiveResult result) {
            Context context = imageView.getContext();
            final String thumbPath = result.getThumbnailPath();
            if (context instanceof Activity) {
                if (!HangupFilters.forActivity((Activity) context).pass()) {
                    return;
                }
            }
            RequestManager requestManager = Glide.with(context);
            (AssetUtils.isAssetUrl(thumbPath)
                    ? requestManager.load(Uri.parse(AssetUtils.toAndroidAssetUri(thumbPath)))
                    : requestManager.load(new File(thumbPath)))
                    .apply(new RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }

        @Override
        public boolean isDownloadable() {
            return true;
        }

        @Override
        public boolean isInteractive() {
            return false;
        }
    }

    /** The item displays look information from {@link DoNetworkBrand}. */
    final class BrandLookItem extends BaseLookItem {
        /**
         * Brand data that supplies this item's name and thumbnail.
         */
        private final DoNetworkBrand.Look look;

        public BrandLookItem(DoNetworkBrand.Look look, MakeupItemMetadata metadata) {
            super(metadata);
            this.look = look;
            // Eager load, as in MakeupLookItem.
            getPrimitive();
        }

        @Override
        public String getName() {
            // Takes the name only from the brand look, never from metadata or the primitive.
            return look.getName();
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            MakeupImageLoader.loadImage(look.getThumb(), imageView, R.drawable.store_natural_default);
        }


        /**
         * Does nothing, so brand looks never change their new flag.
         */
        @Override
        public void updateFlag(boolean isNew) {

        }

        @Override
        public boolean isDownloaded() {
            // Always false, so isShoppable never holds for brand items.
            return false;
        }

        @Override
        public boolean isDownloadable() {
            return true;
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public boolean isSupportVideo() {
            return false;
        }
    }
}
