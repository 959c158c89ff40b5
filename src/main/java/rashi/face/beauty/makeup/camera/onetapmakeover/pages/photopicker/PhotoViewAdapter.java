/*
 * Fills a grid with one album's photos and reports taps on them by position. loadPhotoList runs
 * PhotoListLoader.call on the library picker photo page's executor, which pairs each album image's
 * media record with its edit record. The loader's apply then swaps the result into the adapter on
 * the main thread. On each bind, prepareItem and loadItem start a ThumbnailLoadTask on the global
 * thread pool for the item view. They skip it when the same photo is already loading or loaded,
 * and cancel the task for the view's previous photo otherwise. Taps are throttled and reach the
 * listener only while selection is enabled.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.photopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.controller.adapter.SimpleViewHolder;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecordDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.libraryview.ItemViewTag;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.ThumbnailLoadTask;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage.EmptyPhotoItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage.PhotoItemView;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DebugLogger;

/**
 * Grid adapter for one album's photos. The backing list is replaced only on the main thread, by
 * PhotoListLoader.apply, after the query has run on the photo page's executor.
 */
final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final List<PhotoItem> photos;
    /**
     * Used only for thumbnail tasks; the list query runs on the other adapter's executor instead.
     */
    private final ThreadPoolExecutor executor;
    private PhotoViewAdapter.OnItemClickListener listener;
    private boolean selectionEnabled = true;

    PhotoViewAdapter(final Activity activity) {
        this.activity = activity;
        this.executor = Globals.getInstance().getThreadPoolExecutor();
        this.photos = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.library_photo_cardview, parent, false);
        return new PhotoViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

        prepareItem(photoViewHolder.photoView, getItem(position));

        // A fresh throttler and listener are set on every bind, and the position is read from the
        // holder at tap time, so the reported index follows any later shifts in the list.
        photoViewHolder.photoView.setOnClickListener(new ClickThrottler().throttleClick(v -> onPhotoClick(photoViewHolder, v)));
    }

    private void onPhotoClick(@NonNull PhotoViewAdapter.PhotoViewHolder holder, @NonNull View v) {
        final int position = holder.getAdapterPosition();
        if (position < 0) {
            // Holder has no valid adapter position
            return;
        }
        // A tap is dropped when no listener is set or selection has been turned off.
        if (listener != null && selectionEnabled) {
            listener.onItemClick(position);
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    /** Whether a tap on a photo is reported to the click listener (it is until turned off). */
    void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        this.listener = listener;
    }

    void clearPhotos() {
        // Clears at once on the caller's thread; a load still in flight will replace the list
        // again when its apply runs.
        photos.clear();
        notifyDataSetChanged();
    }

    ListenableFuture<List<PhotoItem>> loadPhotoList(long albumId) {
        DebugLogger.logDebug("PhotoViewAdapter", "loadPhotoList albumId:"+albumId);
        // The loader holds the adapter only weakly, so a slow query does not keep it alive.
        final PhotoViewAdapter.PhotoListLoader task = new PhotoViewAdapter.PhotoListLoader(this, albumId);
        // Wrapping the Callable in a ListenableFutureTask lets the main-thread update be chained
        // onto its completion.
        final ListenableFutureTask<List<PhotoItem>> futureTask = ListenableFutureTask.create(task);
        // The library picker's photo page loads on the same single thread.
        rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage.PhotoViewAdapter.executor.execute(futureTask);

        // The same loader is the transform: Guava runs its apply with the query's result on the
        // main thread, so the returned future gives the list only after the adapter has been
        // updated. If the query throws, apply is not run and the failure passes to the returned
        // future.
        return Futures.transform(futureTask, (Function<List<PhotoItem>, List<PhotoItem>>) task, CallingThread.MAIN);
    }
    public PhotoItem getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    private void loadItem(@NonNull PhotoItemView itemView,
                          @NonNull PhotoItem item) {
        // Never null here, since prepareItem gives a fresh view an item before calling this.
        final EmptyPhotoItem prevItem = itemView.getItem();
        // Rebinding the same photo while its thumbnail is loading or loaded returns early, so
        // scrolling back does not restart the work; any other state, such as the Init set by
        // prepareItem, goes on to a new load.
        if (prevItem.getId() == item.getId() &&
                (prevItem.getState() == ItemViewTag.ItemState.Loaded ||
                        prevItem.getState() == ItemViewTag.ItemState.Loading)) {
            return;
        }

        // Stops the task started for the view's previous photo, interrupting it if running, before
        // the view takes the new item.
        cancelLoad(itemView);
        itemView.setItem(item);

        final ThumbnailLoadTask task = new ThumbnailLoadTask(itemView, item);
        task.executeOnExecutor(executor);
        // Kept on the view so the next cancelLoad for this view can reach and cancel it.
        itemView.model = task;
    }

    private static void cancelLoad(@Nullable PhotoItemView itemView) {
        if (itemView != null && itemView.model != null) {
            itemView.model.cancel(true);
            itemView.model = null;
        }
    }

    private void prepareItem(@NonNull PhotoItemView itemView,
                             @NonNull PhotoItem item) {
        // A new view has no item yet; marking the item Init and attaching it means loadItem sees
        // the same id but neither Loaded nor Loading, so it still starts the first load.
        if (itemView.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            itemView.setItem(item);
        }
        loadItem(itemView, item);
    }

    /**
     * Gives every side of every item half the spacing, so two neighbours end up a full spacing
     * apart; with 8 px, each side gets 4 px, giving 8 px between items and 4 px at the grid edges.
     */
    final static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        SpacingDecoration(@DimenRes int spacingRes) {
            // Resolved to pixels once, when the decoration is built.
            this.spacing = DisplayUtils.getDimensionPixelSize(spacingRes);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = spacing / 2;
            outRect.top = spacing / 2;
        }
    }

    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class PhotoViewHolder extends SimpleViewHolder {
        private final PhotoItemView photoView;

        PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            // The item view is built in code and placed inside the card, and the holder keeps it
            // so binding can reach it directly.
            photoView = new PhotoItemView(itemView.getContext(), null);
            CardView cardView = (CardView) itemView.findViewById(R.id.photo_library_cardView);
            cardView.addView(photoView);

        }
    }

    /**
     * One object serves both roles: call runs the query in the background, and apply installs the
     * result on the main thread.
     */
    private static final class PhotoListLoader implements Function<List<PhotoItem>, List<PhotoItem>>, Callable<List<PhotoItem>> {
        /**
         * If the adapter has been collected by the time apply runs, the result is returned without
         * touching any UI.
         */
        final WeakReference<PhotoViewAdapter> adapterRef;
        final long albumId;

        private PhotoListLoader(@NonNull PhotoViewAdapter adapter, long albumId) {
            this.adapterRef = new WeakReference<>(adapter);
            this.albumId = albumId;
        }

        @Override
        public List<PhotoItem> call() {
            DebugLogger.logDebug("PhotoViewAdapter", "call albumId:"+albumId);
            List<PhotoItem> photoEntrys = new ArrayList<>();

            // Each image id of the album is then looked up one by one, each with its own
            // media-record query.
            long[] ids = DatabaseHub.getPhotoTable().getImageIds(albumId);
            EditRecordDatabase table = DatabaseHub.getScheduleTable();
            for (long id : ids){
                MediaRecord photosEntry = DatabaseHub.getPhotoTable().getMediaRecord(id);
                // Ids with no media record or no edit record are skipped, so the list can be
                // shorter than ids.
                if(photosEntry == null){
                    continue;
                }
                // The edit record is found by the media record's file id, not by the image id.
                EditRecord detail = table.getRecord(photosEntry.getFileId());
                if(detail == null){
                    continue;
                }
                photoEntrys.add(new PhotoItem(photosEntry, detail));
            }
            // The returned list cannot be changed; apply copies it into the adapter's own mutable
            // list.
            return Collections.unmodifiableList(photoEntrys);
        }

        @Override
        public List<PhotoItem> apply(@Nullable List<PhotoItem> input) {
            final PhotoViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Replaces the contents rather than merging, so an earlier album's photos do not
                // stay in the grid.
                adapter.photos.clear();
                adapter.photos.addAll(input);
                DebugLogger.logDebug("PhotoViewAdapter", "mPhotoList size:"+adapter.photos.size());
                adapter.notifyDataSetChanged();
            }
            return input;
        }

    }
}
