/*
 * Supplies album rows to a RecyclerView and fills them asynchronously. loadAlbums reads the album
 * list from the photo table on a background thread, optionally appending a sample album entry. The
 * result then replaces the list on the main thread, followed by a full refresh. Binding a row
 * cancels the row's previous thumbnail load and starts a new one on the shared pool, unless the
 * row already shows or is loading the same album with the same photo count. Taps are forwarded to
 * one listener by current adapter position while selection is enabled.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.albumpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.controller.adapter.SimpleViewHolder;
import com.pf.common.utility.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.AlbumEntry;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.libraryview.ItemViewTag;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.ThumbnailLoadTask;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SampleImageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DebugLogger;

public final class AlbumViewAdapter extends RecyclerView.Adapter<AlbumViewAdapter.AlbumViewHolder> {

    /**
     * One thread shared by every adapter, so album list loads run one at a time in the order they
     * were started.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    private final Context context;
    /**
     * Thumbnail loads go to the app-wide pool, separate from the single album loader thread.
     */
    private final ThreadPoolExecutor loaderExecutor;
    private final List<AlbumItem> albumList;
    /**
     * Read once by each AlbumLoadTask when it is created, and decides whether the sample entry may
     * be appended.
     */
    private final boolean showSample;

    private OnItemClickListener itemClickListener = null;
    private boolean selectionEnabled = true;

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        bindAlbum(holder, position);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

    AlbumViewAdapter(Context context) {
        this(context, true);
    }

    /**
     * The package constructor passes true, so AlbumView always allows the sample entry.
     */
    public AlbumViewAdapter(Context context, boolean showSample) {
        this.context = context;
        this.loaderExecutor = Globals.getInstance().getThreadPoolExecutor();
        this.albumList = new ArrayList<>();
        this.showSample = showSample;
    }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
        // card view layout
        View cv = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_photo_cardview,
                parent, false);
        return new AlbumViewHolder(cv);
    }

    public void bindAlbum(final AlbumViewHolder holder, int position) {
        AlbumItemView itemView = holder.albumItemView;
        bindItemView(itemView, getAlbum(position));

        // for clickListener
        holder.albumItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, since rows
                // can move. A negative value means the holder no longer has a position, and the
                // tap is dropped.
                if (holder.getAdapterPosition() < 0) return;
                if (itemClickListener != null && selectionEnabled) itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.albumList.size();
    }

    @Override
    public long getItemId(int position) {
        // Album ids serve as the stable ids that setHasStableIds expects, so they should be unique
        // across the list.
        return getAlbum(position).getId();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.itemClickListener = l;
    }

    /** Whether a tap on an album is reported to the click listener (it is until turned off). */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void loadAlbums() {
        AlbumLoadTask task = new AlbumLoadTask(this);
        task.executeOnExecutor(executor, new Void[0]);
    }

    public AlbumItem getAlbum(int position) {
        return albumList.get(position);
    }

    // ViewHolder
    class AlbumViewHolder extends SimpleViewHolder {
        private AlbumItemView albumItemView;

        AlbumViewHolder(View v) {
            super(v);
            // Each holder starts with an album-less item view, which bindItemView detects by its
            // null item on the first bind.
            albumItemView = new AlbumItemView(context, null);
            CardView c = (CardView)v.findViewById(R.id.photo_library_cardView);
            c.addView(albumItemView);
            c.setCardElevation(0);
        }
    }

    private void bindItemView(AlbumItemView itemView, AlbumItem albumItem) {
        // Bind a new album item view
        if (itemView.getItem() == null) {
            // On the first bind the item gets Init state, so updateView, which then compares the
            // item with itself, does not skip and starts its thumbnail load.
            albumItem.setState(ItemViewTag.ItemState.Init);
            itemView.setAlbum(albumItem);
        }

        updateView(itemView, albumItem);

        // load sample image from local
        if (albumItem.isSample()) {
            itemView.getImageView().setImageResource(R.drawable.sample_thumbnail);
        }
    }

    private void updateView(AlbumItemView itemView, AlbumItem albumItem) {
        AlbumItem prevItem = itemView.getItem();
        DebugLogger.logDebug("AlbumViewAdapter", "updateView AlbumItem name" + albumItem.albumName);
        // A reused row is left alone when it already holds an album with the same key and photo
        // count whose thumbnail is loaded or loading. A changed count, or an Init or other state,
        // forces a reload.
        if (prevItem.getKey() == albumItem.getKey() &&
                prevItem.getPhotoCount() == albumItem.getPhotoCount() &&
                (prevItem.getState() == ItemViewTag.ItemState.Loaded ||
                 prevItem.getState() == ItemViewTag.ItemState.Loading)) return;

        cancelPendingLoad(itemView);

        itemView.setAlbum(albumItem);
        ThumbnailLoadTask task = new ThumbnailLoadTask(itemView, albumItem.getKey());
        task.executeOnExecutor(this.loaderExecutor);
        // Kept so the next rebind of this row can cancel the load through cancelPendingLoad.
        itemView.thumbnailTask = task;
    }

    private void cancelPendingLoad(AlbumItemView albumItemView) {
        if (albumItemView == null || albumItemView.thumbnailTask == null) return;
        // Cancels with interruption allowed, then clears the reference so a later call returns
        // early.
        albumItemView.thumbnailTask.cancel(true);
        albumItemView.thumbnailTask = null;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private static final class AlbumLoadTask extends AsyncTask<Void, Void, ArrayList<AlbumItem>> {

        /**
         * A weak reference lets the adapter be collected while the load runs; if it is gone,
         * publishAlbums discards the result.
         */
        final WeakReference<AlbumViewAdapter> adapterRef;
        final boolean sampleEnabled;

        private AlbumLoadTask(AlbumViewAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
            sampleEnabled = adapter.showSample;
        }

        @Override
        protected ArrayList<AlbumItem> doInBackground(Void... params) {
            return loadAlbumList(params);
        }

        protected ArrayList<AlbumItem> loadAlbumList(Void... params) {
            DebugLogger.logDebug("AlbumViewAdapter", "doInBackground start");
            // Existing sample files are deleted whenever samples are due to be downloaded, before
            // the sample flag is marked ready.
            if (SampleImageHelper.shouldDownloadSamples()) {
                // Remove the downloaded samples in device
                SampleImageHelper.deleteSampleFiles();
            }

            // mark sample is ready to process
            SampleImageHelper.markReady();

            ArrayList<AlbumItem> newAlbumList = new ArrayList<>();
            List<AlbumEntry> albums = DatabaseHub.getPhotoTable().getAlbums(true);
            // The sample album is appended after the database albums, so it is always the last row
            // when present.
            if (sampleEnabled && SampleImageHelper.shouldDownloadSamples()) {
                albums.add(new AlbumEntry(-1L,
                        "One Tap Makeover Sample",
                        0, -1L, -1L, null, 0L, true));
            }
            for (AlbumEntry album : albums) {
                AlbumItem albumItem = new AlbumItem(album);
                DebugLogger.logDebug("AlbumViewAdapter", "album name:" + albumItem.albumName +
                        " album id:" + albumItem.albumId);
                newAlbumList.add(albumItem);
            }
            DebugLogger.logDebug("AlbumViewAdapter", "doInBackground end");
            return newAlbumList;
        }

        @Override
        protected void onPostExecute(ArrayList<AlbumItem> newAlbums) {
            publishAlbums(newAlbums);
        }

        protected void publishAlbums(ArrayList<AlbumItem> newAlbums) {
            AlbumViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Runs on the main thread, so the list is replaced and the whole view refreshed
                // without racing with binding.
                adapter.albumList.clear();
                adapter.albumList.addAll(newAlbums);
                DebugLogger.logDebug("AlbumViewAdapter", "mAlbumList size:" + adapter.albumList.size());
                adapter.notifyDataSetChanged();
            }
        }
    }

    public static final class AlbumDivider extends RecyclerView.ItemDecoration {
        private Paint dividerPaint;

        private int dividerHeight;

        public AlbumDivider(int dimRes) {
            dividerHeight = DisplayUtils.getDimensionPixelSize(dimRes);
            dividerPaint = new Paint();
            dividerPaint.setColor(DisplayUtils.getColor(R.color.main_top_divider_line_color));
        }

        // For divider space
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Only half the configured height is reserved below each row, using integer division:
            // a 3 px dimension gives 1 px.
            outRect.bottom = dividerHeight / 2;
        }

        // For divider line
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int childCount = parent.getChildCount();
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                // Each line fills the reserved gap under a child, spanning the list's width inside
                // its left and right padding.
                c.drawRect(left, child.getBottom(), right, child.getBottom() + (dividerHeight / 2), dividerPaint);
            }
        }
    }
}
