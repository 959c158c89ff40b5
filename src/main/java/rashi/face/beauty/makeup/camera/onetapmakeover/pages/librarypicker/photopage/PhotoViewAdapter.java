/*
 * Backs an album's photo grid. LoadPhotosTask reads the album's image ids from the photo table on
 * a single background thread, then rebuilds photoList on the main thread. When the ad is visible,
 * it first puts the NO_ITEM sentinel at index 0 so that position shows as the ad header. Binding a
 * photo tile starts a ThumbnailLoadTask and stores it on the tile so a later rebind can cancel it.
 * Selection mode, selected ids and the ad lifecycle (initAd, refreshAd via reset, pauseAd,
 * onDestroy) are kept here and read back during binding.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pfAD.NativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSelectPhotoEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.libraryview.ItemViewTag;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.ThumbnailLoadTask;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DebugLogger;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdController;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdListener2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdParams;

public final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdParams.AdCallback {
    /**
     * One shared thread for all adapters, so album loads run one at a time in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(1);
    private final Activity activity;
    private final PhotoView recyclerView;
    private boolean adEnabled;
    private AdController adController;
    private boolean adLoaded;
    private final FrameLayout headerView;
    /**
     * Thumbnail decoding runs on the app-wide pool from Globals, not on the album-load executor.
     */
    private final ThreadPoolExecutor thumbnailExecutor;
    /**
     * Holds one entry per image id, plus the NO_ITEM sentinel at index 0 when the ad header is
     * shown, so positions after it are shifted by one.
     */
    private final List<EmptyPhotoItem> photoList;
    private boolean selectable;
    private boolean selectionMode;
    private final ArrayList<Long> selectedIds;
    /**
     * Set when the header first attaches the ad view, and cleared once the tile impression event
     * has been sent.
     */
    private boolean tileImpressionPending;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    private final AdListener2 adListener = new AdListener2() {
    };
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // Reports the tile ad as shown only once position 0 (the header) is the first visible
            // item, and only one event per attach, because the flag is cleared right after.
            if (tileImpressionPending && recyclerView.getFirstVisiblePosition() == 0) {
                new YMKSelectPhotoEvent.Builder(YMKSelectPhotoEvent.Operation.AD_SHOW, YMKSelectPhotoEvent.Page.NONE)
                        .setAdType("tile").submit();
                Log.d("AdImpression", "send tile show in onScroll");
                tileImpressionPending = false;
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoViewHolder(parent, viewType);
    }

    PhotoViewAdapter(Activity activity, PhotoView photoView, boolean hasAd) {
        this.activity = activity;
        this.recyclerView = photoView;
        this.thumbnailExecutor = Globals.getInstance().getThreadPoolExecutor();
        photoList = new ArrayList();
        selectedIds = new ArrayList();
        adEnabled = hasAd;
        recyclerView.addOnScrollListener(scrollListener);
        headerView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.library_photo_banner_header, photoView, false);
        if (AdController.isReady()) {
            initAd();
        }
    }

    // View type 0 is the ad header, any other type is a photo tile.
    public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            if (headerView.getParent() != null) {
                Log.e("fabric PhotoViewAdapter", "", new Throwable("TYPE_HEADER, headerView's parent is not null."));
            }
            return new PhotoViewHolder(headerView);
        }
        PhotoItemView photoItemView = new PhotoItemView(this.recyclerView.getContext(), null);
        if (photoItemView.getParent() != null) {
            Log.e("fabric PhotoViewAdapter", "", new Throwable("photoItemView's parent is not null."));
        }
        return new PhotoViewHolder(photoItemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            // The ad is attached and shown only on the first bind; later binds find an existing ad
            // view and leave it as is.
            if (this.adController.getAdView() == null) {
                this.tileImpressionPending = true;
                this.adController.attachTo(this.headerView, R.id.library_photo_ad_container);
                this.adController.show(this.adListener);
                return;
            }
            return;
        }
        PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
        bindItem(photoViewHolder.photoItemView, getPhoto(position));
        // New throttled listeners are set on every bind, since holders are recycled across
        // positions; the lambdas read the holder's current adapter position at click time.
        photoViewHolder.photoItemView.setOnClickListener(new ClickThrottler().throttleClick(view -> {
            onItemClicked(photoViewHolder, view);
        }));
        photoViewHolder.photoItemView.setOnLongClickListener(new ClickThrottler().throttleLongClick(view -> {
            return onItemLongClicked(photoViewHolder, view);
        }));
    }

    private void onItemClicked(PhotoViewHolder holder, View view) {
        // getAdapterPosition is negative (NO_POSITION) while the item is being removed or a layout
        // is pending, so such clicks are dropped.
        if (holder.getAdapterPosition() >= 0 && this.clickListener != null) {
            this.clickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private boolean onItemLongClicked(PhotoViewHolder holder, View view) {
        if (this.longClickListener != null) {
            this.longClickListener.onItemLongClick(holder.getAdapterPosition());
        }
        // Returning true consumes the long press, so a normal click is not also delivered.
        return true;
    }

    @Override
    public int getItemCount() {
        return this.photoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions and an empty list fall through to type 1, the photo tile.
        if (isValidPosition(this.photoList, position) && this.photoList.get(position) == EmptyPhotoItem.NO_ITEM) {
            return 0;
        }
        return 1;
    }

    boolean isHeaderPosition(int position) {
        return isValidPosition(this.photoList, position) && this.photoList.get(position) == EmptyPhotoItem.NO_ITEM;
    }

    private static boolean isValidPosition(Collection<EmptyPhotoItem> data, int position) {
        // Rejects an empty list and any index outside 0..size-1, so callers can call get()
        // afterwards without an index error.
        return (CollectionUtils.isEmpty(data) || position < 0 || position >= data.size()) ? false : true;
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Creates the controller and requests the first native ad; adLoaded is set here right after
     * the request, not when the ad arrives.
     */
    void initAd() {
        this.adController = new AdController();
        this.adController.initialize(this.activity, this, AdParams.getNativeParams(), true);
        this.adController.requestAd(this.adListener);
        this.adController.playAnimation(AdController.AnimationType.FADE_IN);
        this.adLoaded = true;
    }

    /**
     * Empties the grid immediately, then reloads the ad only if the current native ad asks for it.
     */
    void reset() {
        this.photoList.clear();
        notifyDataSetChanged();
        refreshAd();
    }

    private void refreshAd() {
        if (this.adController != null) {
            NativeAd nativeAd = this.adController.getNativeAd();
            // Reloads only when a native ad exists and reports shouldReload. It clears adLoaded,
            // re-enables and pauses the controller, then requests and refreshes.
            if (nativeAd != null && nativeAd.shouldReload()) {
                this.adLoaded = false;
                this.adController.setEnabled(true);
                this.adController.pause();
                this.adController.requestAd(this.adListener);
                this.adController.refresh();
            }
        }
    }

    void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }

    void pauseAd() {
        if (this.adController != null) {
            this.adController.clear();
        }
    }

    public void onDestroy() {
        if (this.adController != null) {
            this.adController.release(this.activity);
        }
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(this.scrollListener);
        }
    }

    void loadPhotos(long albumId, int position) {
        DebugLogger.logDebug("PhotoViewAdapter", "resetPhotoList albumId:" + albumId);
        // Results arrive asynchronously; until then the grid shows whatever photoList held before.
        new LoadPhotosTask(this, albumId, position).executeOnExecutor(executor, new Void[0]);
    }

    public EmptyPhotoItem getPhoto(int position) {
        // Returns the EMPTY_ITEM placeholder when the list is empty; for a non-empty list the
        // position must be in range, or get() throws.
        if (this.photoList.isEmpty()) {
            return EmptyPhotoItem.EMPTY_ITEM;
        }
        return (EmptyPhotoItem) this.photoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getPhoto(position).getId();
    }

    private void bindPhotoItem(PhotoItemView photoItemView, EmptyPhotoItem photo) {
        EmptyPhotoItem itemView = photoItemView.getItem();
        updateSelectionMode(photoItemView);
        updateSelected(photoItemView, photo);
        updateItemClickable(photoItemView);
        // The thumbnail is reused only when the tile already holds this photo's id and it is
        // Loaded or Loading. For example, a recycled tile showing id 5 (Loaded) rebound to id 5
        // keeps its bitmap, while a rebind to id 7 cancels the old task and starts a new load.
        if (itemView.getId() != photo.getId() || !(itemView.getState() == ItemViewTag.ItemState.Loaded || itemView.getState() == ItemViewTag.ItemState.Loading)) {
            cancelThumbnailTask(photoItemView);
            photoItemView.setItem(photo);
            ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(photoItemView, photo);
            thumbnailLoadTask.executeOnExecutor(this.thumbnailExecutor, new Void[0]);
            photoItemView.model = thumbnailLoadTask;
        }
    }

    /**
     * Cancels with interruption allowed and drops the reference, so a finished or stale task
     * cannot be cancelled twice through this tile.
     */
    private static void cancelThumbnailTask(PhotoItemView photoItemView) {
        if (photoItemView != null && photoItemView.model != null) {
            photoItemView.model.cancel(true);
            photoItemView.model = null;
        }
    }

    private boolean isAdVisible() {
        // Needs the ads flag, a controller and a loaded native ad, and then either ads globally
        // enabled or the ad itself reporting available. It decides whether the header sentinel is
        // inserted.
        return this.adEnabled && this.adController != null && this.adController.getNativeAd() != null && (AdController.isAdsEnabled() || this.adController.getNativeAd().isAvailable());
    }

    private void bindItem(PhotoItemView photoItemView, EmptyPhotoItem photo) {
        // A fresh tile gets the photo in Init state first, so bindPhotoItem sees the same id but a
        // state that is neither Loaded nor Loading, and still starts the first thumbnail load.
        if (photoItemView.getItem() == null) {
            photo.setState(ItemViewTag.ItemState.Init);
            photoItemView.setItem(photo);
        }
        bindPhotoItem(photoItemView, photo);
    }

    private void updateItemClickable(PhotoItemView photoItemView) {
        // The zoom control shows only when tiles are selectable and not in selection mode.
        if (!this.selectable) {
            photoItemView.setZoomVisible(false);
        } else {
            photoItemView.setZoomVisible(!this.selectionMode);
        }
    }

    private void updateSelectionMode(PhotoItemView photoItemView) {
        photoItemView.setSelectIconVisible(this.selectionMode);
    }

    private void updateSelected(PhotoItemView photoItemView, EmptyPhotoItem photo) {
        if (this.selectedIds.isEmpty()) {
            photoItemView.setSelected(false);
        } else {
            // Matches by image id, not by item id: each loaded item has the item id -1.
            photoItemView.setSelected(this.selectedIds.contains(photo.getImageId()));
        }
    }

    public ArrayList<Long> getSelectedIds() {
        // Returns the live list, not a copy, so callers' changes affect binding directly.
        return this.selectedIds;
    }

    public void selectPhoto(long id) {
        // Keeps ids unique, so selecting the same photo twice adds it once.
        if (!this.selectedIds.contains(Long.valueOf(id))) {
            this.selectedIds.add(Long.valueOf(id));
        }
    }

    void deselectPhoto(long id) {
        // Boxing with Long.valueOf makes this call ArrayList.remove(Object), not remove(int
        // index).
        this.selectedIds.remove(Long.valueOf(id));
    }

    void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Entering or leaving selection mode always discards the current selection.
        this.selectedIds.clear();
    }

    void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    private static final class LoadPhotosTask extends AsyncTask<Void, Void, ArrayList<EmptyPhotoItem>> {
        /**
         * Weak reference lets the adapter be collected while the query runs; onPostExecute then
         * does nothing.
         */
        final WeakReference<PhotoViewAdapter> adapterRef;
        final long albumId;
        final int position;

        private LoadPhotosTask(PhotoViewAdapter adapter, long albumId, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.albumId = albumId;
            this.position = position;
        }

        @Override
        protected ArrayList<EmptyPhotoItem> doInBackground(Void... params) {
            DebugLogger.logDebug("PhotoViewAdapter", "doInBackground albumId:" + albumId);
            ArrayList<EmptyPhotoItem> list = new ArrayList<>();
            for (long imageId : DatabaseHub.getPhotoTable().getImageIds(albumId)) {
                // Each image id becomes an item with id -1, so getItemId returns -1 for every
                // photo.
                list.add(new EmptyPhotoItem(-1L, imageId));
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<EmptyPhotoItem> list) {
            PhotoViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Runs on the main thread. Clearing and rebuilding in one step means the header
                // sentinel, if any, is always at index 0, before the album's photos.
                adapter.photoList.clear();
                if (adapter.isAdVisible()) {
                    adapter.photoList.add(EmptyPhotoItem.NO_ITEM);
                }
                adapter.photoList.addAll(list);
                DebugLogger.logDebug("PhotoViewAdapter", "mPhotoList size:" + adapter.photoList.size());
                adapter.notifyDataSetChanged();
                // The requested position is applied after the header insertion, so it counts the
                // header row when one is present.
                adapter.recyclerView.getLayoutManager().scrollToPosition(position);
            }
        }
    }

    @FunctionalInterface
    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Header holders use the View constructor and leave photoItemView null, so only holders of
     * view type 1 may be read as photo tiles.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private PhotoItemView photoItemView;

        PhotoItemView getPhotoItemView() {
            return photoItemView;
        }

        public PhotoViewHolder(View view) {
            super(view);
        }

        public PhotoViewHolder(PhotoItemView photoItemView) {
            super(photoItemView);
            this.photoItemView = photoItemView;
        }
    }
}
