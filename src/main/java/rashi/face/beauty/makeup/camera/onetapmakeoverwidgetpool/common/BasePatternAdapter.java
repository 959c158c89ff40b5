/*
 * Adapts pattern items into list rows and lets featured items be downloaded in place from their
 * row. Each featured row gets one shared trigger; a tap checks the network, then starts a download
 * through ItemDownloadManager and tracks it with a DownloadCallback. The callback finds the row
 * again by SKU key to draw progress. On completion it tells the fragment only if the fragment
 * implements ItemDownloadListener and the key still matches downloadingKey. The fragment must
 * implement DisposableRegistry, because every download subscription is handed to it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.pf.common.network.DownloadKey;
import com.pf.common.network.Download;
import com.pf.common.network.Downloads;
import com.pf.common.network.Pair2;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils2;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.LocalizedString;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.DisposableRegistry;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ItemDownloadManager;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;

import ui.dialogs.AlertDialog;

/**
 * A base adapter for pattern lists whose items can be downloaded in place.
 */
public abstract class BasePatternAdapter<ITEM extends BasePatternAdapter.PatternItem, VH extends BasePatternAdapter.InplaceViewHolder> extends EditingSessionAdapter<ITEM, VH>
{
    //<editor-fold desc="Interfaces">
    public interface ItemDownloadListener
    {
        /**
         * Asked when a tracked download completes; if it returns false, onItemDownloaded is
         * skipped but the result is still discarded.
         */
        boolean isReadyForResult();

        /**
         * The position is the adapter position captured when the callback was created, not looked
         * up again at completion.
         */
        void onItemDownloaded(int position);
    }
    //</editor-fold>

    //<editor-fold desc="Fields">
    private final WeakReference<Fragment> fragmentRef;
    /**
     * Weak references keep the adapter from holding the fragment or list alive; once either is
     * collected, row lookups and fragment callbacks are skipped.
     */
    private final WeakReference<RecyclerView> recyclerRef;
    /**
     * One trigger shared by every featured row; it starts as NO_OP and is replaced once in the
     * constructor.
     */
    private InplaceDownloadTrigger trigger = InplaceDownloadTrigger.NO_OP;
    /**
     * SKU key of the download started by the most recent tap; only that download reports to the
     * fragment, and it is cleared on its completion, on its error or by cancelDownloads.
     */
    private String downloadingKey;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public BasePatternAdapter(final Fragment fragment, final RecyclerView recyclerView, List<? extends ViewHolderFactory<VH>> viewHolderFactoryList)
    {
        // The fragment must already be attached, since its activity is required before anything
        // else is set up.
        super(com.pf.common.base.Preconditions2.checkNotNull(fragment.getActivity()), viewHolderFactoryList);
        fragmentRef = new WeakReference<>(fragment);
        recyclerRef = new WeakReference<>(recyclerView);
        // Installed here so the trigger exists before the first bind hands it to rows.
        installDownloadTrigger();
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods">
    @Override
    public void onBindViewHolder(VH viewHolder, int position)
    {
        super.onBindViewHolder(viewHolder, position);
        final ITEM item = getItem(position);
        if (item.isFeatured())
        {
            // Passing the real trigger also makes the download button visible, through
            // InplaceViewHolder.setTrigger.
            viewHolder.setTrigger(getDownloadTrigger());
            // A download may already be running from an earlier bind or tap, so a rebound row
            // reattaches to it instead of starting over.
            final boolean isLoading = ItemDownloadManager.isLoading(item.getSkuKey());
            if (isLoading)
            {
                final Download download = Downloads.getDownloader(DownloadKey.StringKey.of(item.getSkuKey()));
                DownloadCallback callback = new DownloadCallback(position);
                // No Download object exists yet, so the callback waits on ItemDownloadManager and
                // the bar starts at 0.
                if (download == null)
                {
                    viewHolder.setProgress(0);
                    ItemDownloadManager.addListener(item.getSkuKey(), callback);
                }
                else
                {
                    // Progress is scaled to a whole percent, for example 0.375 × 100 = 37.5, cast
                    // down to 37.
                    viewHolder.setProgress((int) (download.getProgress() * 100D));
                    // Each rebind adds a new subscription; the fragment's registry owns its
                    // disposal.
                    addDisposable(download.observe(
                            pair -> notifyProgress(callback, pair),
                            AndroidSchedulers.mainThread())
                            .subscribe(
                                    pair -> notifyComplete(callback, pair),
                                    callback::onError)
                    );
                }
            }
            // The progress container is shown only while the item is loading. Non-featured items
            // hide it.
            viewHolder.setProgressContainerVisible(isLoading);
        }
        else
        {
            // NO_OP hides the download button, and the progress container is hidden only in
            // layouts that have one.
            viewHolder.setTrigger(InplaceDownloadTrigger.NO_OP);
            if (((InplaceViewHolder) viewHolder).progressContainer != null)
                viewHolder.setProgressContainerVisible(false);
        }
        final SkuUnit2.Pattern2 pattern = item.getPattern();
        String descrption = ConsultationModeUnit.getPatternDescription(pattern);
        // Without a pattern description the label is numbered from one, so position 2 reads as the
        // pattern label plus " 3".
        descrption = StringUtils2.isEmpty(descrption)
                ? Globals.getInstance().getString(R.string.accessibility_pattern) + " " + (position + 1)
                : descrption;
        viewHolder.setContentDescription(descrption + Globals.getInstance().getString(R.string.accessibility_button));
        // The marker shows when ColorCache holds this palette and pattern pair.
        viewHolder.setNewIconState(ColorCache.getInstance().containsColor(pattern.getPaletteGuid(), pattern.getPatternGuid()));
    }
    //</editor-fold>

    //<editor-fold desc="Methods">
    private void addDisposable(Disposable disposable)
    {
        // A collected fragment yields null, which fails the instanceof test and so throws as well.
        final Fragment fragment = fragmentRef.get();
        if (fragment instanceof DisposableRegistry)
            ((DisposableRegistry) fragment).addDisposable(disposable);
        else
            throw new IllegalArgumentException("Panel should implement interface BaseActivityDisposable!");
    }

    abstract protected int getPatternViewType();

    /**
     * Installs the trigger that starts an in-place download when an item's download button is tapped.
     */
    private void installDownloadTrigger()
    {
        // The anonymous trigger remembers the position and SKU key of the last tap.
        setTrigger(new InplaceDownloadTrigger()
        {
            private int position;
            private String downloadKey;

            //<editor-fold desc="Implementation of interface BasePatternAdapter.InplaceDownloadTrigger">
            @Override
            public boolean onTrigger(InplaceViewHolder holder)
            {
                // Positions outside the item range are logged and the tap is ignored.
                position = holder.getPosition();
                if (!isValidPosition(position))
                {
                    Log.wtf("BasePatternAdapter", "bindInplaceDownload#onTrigger", new Throwable("position " + position + " is invalid, item count: " + getItemCount()));
                    return false;
                }
                downloadKey = getItem(position).getSkuKey();
                confirmAndDownload(holder);
                // Returns false on every path; the download runs as a side effect.
                return false;
            }
            //</editor-fold>

            //<editor-fold desc="Private Methods">
            private void confirmAndDownload(InplaceViewHolder holder)
            {
                if (YMKNetworkAPI.isNetworkAvailable())
                {
                    startDownload(holder);
                }
                else
                {
                    // The position is captured when the dialog opens so that a retry can tell
                    // whether the holder now shows another item.
                    final int originPosition = holder.getPosition();
                    new AlertDialog.StyledBuilder(getActivity()).useNoTitleStyle()
                            .setTitleRes(R.string.network_not_available)
                            .setPositiveButton(R.string.more_retry, (dialog, which) -> retryDownload(originPosition, holder, dialog, which))
                            .setNegativeButton(R.string.dialog_Cancel, null)
                            .show();
                }
            }

            private void retryDownload(int originPosition, InplaceViewHolder holder, DialogInterface dialog, int which)
            {
                // If the holder was rebound to another position, the retry is dropped silently;
                // otherwise the network check runs again and may show a new dialog.
                if (originPosition != holder.getPosition())
                    return;
                confirmAndDownload(holder);
            }
            //</editor-fold>
        });
    }
    //</editor-fold>

    /** Forgets the download started by the last tap: when it ends, it reports to the fragment no more. */
    public final void cancelDownloads()
    {
        // Only the key is cleared; the download keeps running and its row still updates, but its
        // completion no longer reaches the fragment.
        downloadingKey = null;
    }

    //<editor-fold desc="Private Methods">
    private void startDownload(InplaceViewHolder holder)
    {
        // The item is taken from the holder's current position at the time of the tap.
        ITEM item = getItem(holder.getPosition());
        holder.setProgressContainerVisible(true);
        DownloadCallback listener = new DownloadCallback(holder.getPosition());
        // Overwrites any earlier key, so only the latest tapped download reports its result to the
        // fragment.
        this.downloadingKey = item.getSkuKey();
        // observeOn moves only completion and errors to the main thread; the progress function is
        // called wherever loadWithDownloads invokes it.
        addDisposable(ItemDownloadManager.loadWithDownloads(item.getSkuKey(),
                pair -> onDownloadProgress(listener, pair))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> onDownloadComplete(listener, file),
                        listener::onError));
    }

    /**
     * Bridges a Download observation to the listener; the file in the completion pair is ignored.
     */
    private static void notifyProgress(ItemDownloadManager.Listener listener, Pair2.ProgressPair pair) throws Exception
    {
        listener.onProgress(pair.getDoubleValue());
    }

    private static void notifyComplete(ItemDownloadManager.Listener listener, Pair2.FilePair filePair) throws Exception
    {
        listener.onComplete();
    }

    /**
     * Used for downloads started by a tap; like the static pair above, only the progress value is
     * forwarded and the file pair is dropped.
     */
    private void onDownloadProgress(DownloadCallback listener, Pair2.ProgressPair pair) throws Exception
    {
        listener.onProgress(pair.getDoubleValue());
    }

    private void onDownloadComplete(DownloadCallback listener, Pair2.FilePair filePair) throws Exception
    {
        listener.onComplete();
    }
    //</editor-fold>

    //<editor-fold desc="Classes">
    public static class PatternItem extends ItemData
    {
        /**
         * Shared placeholder built from Pattern2.EMPTY.
         */
        public static final PatternItem EMPTY2 = new PatternItem();
        protected final SkuUnit2.Pattern2 pattern;

        public PatternItem()
        {
            this(SkuUnit2.Pattern2.EMPTY);
        }

        public PatternItem(SkuUnit2.Pattern2 pattern)
        {
            // The pattern's primitive data must be PatternData or the cast throws; a null name is
            // replaced by an empty LocalizedString.
            super(pattern.getPatternGuid(),
                    ((YMKPrimitiveData.PatternData) pattern.getPrimitiveData()).getName() == null ? new LocalizedString() : ((YMKPrimitiveData.PatternData) pattern.getPrimitiveData()).getName(),
                    ((YMKPrimitiveData.PatternData) pattern.getPrimitiveData()).getThumbnail(),
                    ((YMKPrimitiveData.PatternData) pattern.getPrimitiveData()).getSourceType(),
                    ((YMKPrimitiveData.PatternData) pattern.getPrimitiveData()).isDefault(),
                    ((YMKPrimitiveData.PatternData) pattern.getPrimitiveData()).getBeautyMode());
            this.pattern = pattern;
        }

        public SkuUnit2.Pattern2 getPattern()
        {
            return this.pattern;
        }

        /** The pattern's thumbnail (an asset URL or a file path). */
        public String getThumbnail()
        {
            return ((YMKPrimitiveData.PatternData) pattern.getPrimitiveData()).getThumbnail();
        }

        @Override
        public SkuUnit2.ItemHolder<?> getProductModel()
        {
            return getPattern();
        }

        @Override
        public final void deselect()
        {
            super.deselect();
            // Deselecting also clears this SKU's pattern flag in PanelDataCenter.
            PanelDataCenter.setPatternFlag(getSkuKey(), false);
        }

        /** Downloaded patterns can be deleted from the list. */
        public boolean isDeletable()
        {
            // Only patterns whose source type is DOWNLOAD count as deletable.
            return getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD;
        }

        boolean isFeatured()
        {
            // This flag decides in onBindViewHolder whether the row gets the download trigger and
            // progress UI.
            return ((YMKPrimitiveData.PatternData) pattern.getPrimitiveData()).isFeatured();
        }
    }

    /**
     * Tracks one download for one row; creating it resets that row to a visible button and a
     * visible bar at 0.
     */
    class DownloadCallback implements ItemDownloadManager.Listener
    {
        /**
         * Progress and visibility updates pass only when the activity and fragment filters allow
         * it; the button visibility is not filtered.
         */
        private final HangupFilters.HangupFilter throttle = HangupFilters.allOf(HangupFilters.forActivity(getActivity()), HangupFilters.forFragment(fragmentRef.get()));
        private final int position;
        private final ITEM item;

        DownloadCallback(int position)
        {
            this.position = position;
            // The item is captured at creation, so later row lookups go by its SKU key rather than
            // by position.
            this.item = getItem(position);
            setButtonVisible(true);
            updateProgress(0);
            setProgressVisible(true);
        }

        @Override
        public void onProgress(double progress)
        {
            updateProgress((int) (progress * 100));
        }

        @Override
        public void onComplete()
        {
            // Rebinding the stored position lets onBindViewHolder redraw the row in its finished
            // state.
            notifyItemChanged(position);
            final Fragment fragment = fragmentRef.get();
            if (item.getSkuKey() != null && item.getSkuKey().equals(downloadingKey) && fragment instanceof ItemDownloadListener)
            {
                final ItemDownloadListener listener = (ItemDownloadListener) fragment;
                if (listener.isReadyForResult())
                    listener.onItemDownloaded(position);
                // Cleared even when the fragment was not ready, so that result is dropped.
                downloadingKey = null;
            }
        }

        @Override
        public void onError(Throwable err)
        {
            // The error dialog reads network_not_available for any kind of failure.
            updateProgress(0);
            setProgressVisible(false);
            if (item.getSkuKey() != null && item.getSkuKey().equals(downloadingKey))
                downloadingKey = null;
            new AlertDialog.StyledBuilder(getActivity()).useNoTitleStyle()
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setTitleRes(R.string.network_not_available)
                    .show();
        }

        @Override
        public void onSubscribe(Disposable disposable)
        {
            // Subscriptions made through the ItemDownloadManager listener path are registered with
            // the fragment as well.
            addDisposable(disposable);
        }

        private void updateProgress(int progress)
        {
            final VH holder = getHolder();
            if (holder != null && this.throttle.pass())
                holder.setProgress(progress);
        }

        private void setProgressVisible(boolean visible)
        {
            final VH holder = getHolder();
            if (holder != null && this.throttle.pass())
                holder.setProgressContainerVisible(visible);
        }

        private void setButtonVisible(boolean visible)
        {
            final VH holder = getHolder();
            if (holder != null)
                holder.setDownloadButtonVisible(visible);
        }

        private VH getHolder()
        {
            final RecyclerView theRecyclerView = recyclerRef.get();
            final String key = item.getSkuKey();
            // Looking the row up by the SKU's index still finds it if the item has moved; the
            // result is null if the list is gone or the row is not laid out.
            return theRecyclerView == null ? null : (VH) theRecyclerView.findViewHolderForAdapterPosition(indexOfSku(key));
        }
    }

    /**
     * Each in-place view may be missing from a given layout; colorPickerMarker is looked up by id
     * too and is null-checked where it is used.
     */
    public static class InplaceViewHolder extends ItemViewHolder
    {
        private final View downloadButton;
        private final View progressContainer;
        private final ProgressBar progressBar;
        private InplaceDownloadTrigger trigger;

        final View colorPickerMarker;

        public InplaceViewHolder(View itemView)
        {
            super(itemView);
            this.trigger = InplaceDownloadTrigger.NO_OP;
            downloadButton = findView(R.id.item_inplace_download_button);
            progressContainer = findView(R.id.inplace_download_progress_container);
            progressBar = findView(R.id.inplace_download_progress);
            if (downloadButton != null)
            {
                // Clicks go to whatever trigger is set at that moment, so the row's behaviour
                // changes with each bind.
                downloadButton.setOnClickListener(wrapClickListener(this::onPreviewClick));
            }
            else
            {
                Log.d("BasePatternAdapter", "if you want in-place download, please include item_inplace_download.xml in your item layout.");
            }
            colorPickerMarker = findView(R.id.colorPickerAdjustMarker);
        }

        private void onPreviewClick(View view)
        {
            trigger.onTrigger(this);
        }

        //<editor-fold desc="Package-local Methods">
        protected void setNewIconState(boolean isNew)
        {
            if (colorPickerMarker != null)
                colorPickerMarker.setVisibility(isNew ? View.VISIBLE : View.GONE);
        }

        final void setDownloadButtonVisible(boolean visible)
        {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            this.downloadButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        void setProgressContainerVisible(boolean visible)
        {
            this.progressContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        public final void setProgress(int progress)
        {
            this.progressBar.setProgress(progress);
        }

        public void setTrigger(InplaceDownloadTrigger trigger)
        {
            // Null becomes NO_OP, and the button is shown only for a real trigger.
            this.trigger = orDefaultTrigger(trigger);
            if (downloadButton != null)
                setDownloadButtonVisible(!isDefaultTrigger(this.trigger));
        }
    }

    public interface InplaceDownloadTrigger
    {
        /**
         * The sentinel is compared by identity in isDefaultTrigger.
         */
        InplaceDownloadTrigger NO_OP = holder -> alwaysFalse(holder);

        boolean onTrigger(InplaceViewHolder holder);

        static boolean alwaysFalse(InplaceViewHolder holder)
        {
            return false;
        }
    }

    //<editor-fold desc="Utilities">
    private void setTrigger(InplaceDownloadTrigger trigger)
    {
        // The adapter-level trigger; null is normalized to NO_OP just as on the holder.
        this.trigger = orDefaultTrigger(trigger);
    }

    private InplaceDownloadTrigger getDownloadTrigger()
    {
        return trigger;
    }

    private static InplaceDownloadTrigger orDefaultTrigger(InplaceDownloadTrigger trigger)
    {
        return trigger == null ? InplaceDownloadTrigger.NO_OP : trigger;
    }

    private static boolean isDefaultTrigger(InplaceDownloadTrigger trigger)
    {
        // An identity check, so another trigger that also returns false still counts as a real one
        // and keeps the button shown.
        return trigger == null || trigger == InplaceDownloadTrigger.NO_OP;
    }
    //</editor-fold>
}
