/*
 * Shows a history section whose one nested row loads an account's saved looks into its own
 * RecyclerView adapter. SavedLookHeaderItem owns that row: ensurePlaceholderItem replaces it and
 * starts a load, refresh returns the cached load, and reInit forces a new one. Both refresh and
 * reInit fail until ensurePlaceholderItem has run. The row builds the adapter once on an IO
 * thread, caches the Single, and hands the adapter to bindViewHolder on the main thread.
 * Long-pressing a look toggles an edit mode that shows the activity's barrier view; tapping
 * outside the row, on empty list space, or on a look while editing leaves it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.history;

import android.animation.Animator;
import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.Futures;
import com.pf.common.PfCommon;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.LookEffectItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

import w.BarrierView;

// A HeaderItem which shows a list of SavedLook images.
public class SavedLookHeaderItem extends HistoryHeaderItem {
    private final Activity activity;
    /**
     * Null until ensurePlaceholderItem runs; each later call replaces it, which drops the old row
     * and its cached adapter load.
     */
    private SavedLooksItem savedLooksItem;
    /**
     * Handed to the row only inside ensurePlaceholderItem, so set it before that call; setting it
     * later does not reach a row already created.
     */
    private ItemSizeListener itemSizeListener;
    private final long accountId;
    private final List<String> savedLookIds;
    /**
     * Looked up from the activity layout and shared with the row, which shows it during edit mode
     * and handles touches on it.
     */
    private final BarrierView barrierView;

    /**
     * Passed through the row to each adapter it creates via setListener.
     */
    interface ItemSizeListener {
        void onItemSizeChanged(int count);
    }

    SavedLookHeaderItem(Activity activity, long accountId, List<String> savedLookIds) {
        super(PfCommon.getContext().getString(R.string.saved_looks), false);
        this.activity = activity;
        this.accountId = accountId;
        // The barrier is found in the activity, not in the row, so the activity layout must
        // contain R.id.barrierView; a missing view is only logged via Log.wtf and construction
        // continues.
        this.barrierView = (BarrierView) activity.findViewById(R.id.barrierView);
        if (barrierView == null) {
            Log.wtf("SavedLookHeaderItem", "barrierView is null", new NotAnError());
        }
        // A read-only view over the caller's list; a null list throws NullPointerException here.
        this.savedLookIds = Collections.unmodifiableList(savedLookIds);
    }

    void setItemSizeListener(ItemSizeListener itemSizeListener) {
        this.itemSizeListener = itemSizeListener;
    }

    public Single<CallingHistorySavedLooksAdapter> ensurePlaceholderItem() {
        // Clearing first keeps the header at a single sub item even when this runs more than once.
        clearSubItems();
        savedLooksItem = new SavedLooksItem(activity, accountId, barrierView, savedLookIds);
        // Must happen before loadAdapter, since createAdapter reads the listener when it builds
        // the adapter.
        savedLooksItem.setItemSizeListener(itemSizeListener);
        addSubItem(savedLooksItem);
        return savedLooksItem.loadAdapter();
    }

    Single<CallingHistorySavedLooksAdapter> refresh() {
        if (savedLooksItem == null) {
            // Wraps an already failed future so callers get the error through the Single's error
            // path instead of a thrown exception.
            return Single.fromFuture(Futures.<CallingHistorySavedLooksAdapter>immediateFailedFuture(
                    new IllegalStateException("[refresh] need call init() first")));
        } else {
            // Returns the same cached Single, so subscribers get the adapter already built without
            // running createAdapter again.
            return savedLooksItem.getCachedAdapter();
        }
    }

    Single<CallingHistorySavedLooksAdapter> reInit() {
        if (savedLooksItem == null) {
            return Single.fromFuture(Futures.<CallingHistorySavedLooksAdapter>immediateFailedFuture(
                    new IllegalStateException("[reInit] need call init() first")));
        } else {
            // Drops the cache and starts a new build, giving a fresh adapter and a new barrier
            // touch listener.
            return savedLooksItem.reset();
        }
    }

    // The item to show list of saved look images
    private static class SavedLooksItem extends AbstractFlexibleItem<SavedLooksItem.SavedLooksViewHolder> {
        private final Activity activity;
        private final long accountId;
        private final List<String> savedLookIds;
        private final BarrierView barrierView;
        /**
         * Holds the single adapter build; null before loadAdapter and only briefly inside reset.
         */
        private Single<CallingHistorySavedLooksAdapter> adapterSingle;
        private ItemSizeListener itemSizeListener;

        private boolean isLoginRequired() {
            // Login counts as required only when there are looks to show and no account token;
            // with an empty id list, clicks proceed even when logged out.
            return !CollectionUtils.isEmpty(savedLookIds) && AccountManager.getAccountToken() == null;
        }

        private SavedLooksItem(Activity activity, long accountId, BarrierView barrierView, List<String> savedLookIds) {
            this.activity = activity;
            this.accountId = accountId;
            this.barrierView = barrierView;
            this.savedLookIds = Collections.unmodifiableList(savedLookIds);
        }

        private Single<CallingHistorySavedLooksAdapter> loadAdapter() {
            // Returning the existing Single lets repeated binds share one build.
            if (adapterSingle != null) return adapterSingle;

            // createAdapter runs once on an IO thread (subscribeOn), the result reaches
            // subscribers on the main thread (observeOn), and cache() replays that one result or
            // error to every later subscriber without building again.
            adapterSingle = Single.fromCallable(new Callable<CallingHistorySavedLooksAdapter>() {
                @Override
                public CallingHistorySavedLooksAdapter call() throws Exception {
                    return createAdapter();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).cache();

            return adapterSingle;
        }

        private CallingHistorySavedLooksAdapter createAdapter() throws Exception {
            final CallingHistorySavedLooksAdapter adapter = new CallingHistorySavedLooksAdapter(activity, accountId, savedLookIds);
            // The listeners below call back through self so they act on this row and on the
            // adapter built here.
            final SavedLooksItem self = this;

            // A tap on a look runs onLookClick and a long press toggles edit mode.
            adapter.setClickListener(CallingHistorySavedLooksAdapter.ViewType.LOOK.ordinal(),
                    holder -> self.onLookClick(adapter, holder));
            adapter.setListener(itemSizeListener);
            adapter.setLongClickListener(CallingHistorySavedLooksAdapter.ViewType.LOOK.ordinal(),
                    holder -> self.onToggleEditMode(adapter, holder));
            // Each build replaces the barrier's touch listener, so only the newest adapter reacts
            // to barrier touches.
            barrierView.setOnBarrierTouchListener(new BarrierView.OnBarrierTouchListener() {
                @Override
                public boolean onBarrierTouch(View v, MotionEvent event, boolean insideExcludedView) {
                    return self.onBarrierTouch(adapter, v, event, insideExcludedView);
                }
            });

            return adapter;
        }

        private boolean onLookClick(CallingHistorySavedLooksAdapter adapter, SelectableAdapter.SelectableViewHolder holder) {
            // With login required, the click is swallowed and nothing opens.
            if (isLoginRequired()) return true; // consume event

            // While editing, a tap on a look only leaves edit mode instead of opening the look.
            if (adapter.isEditMode()) {
                closeBarrier(adapter);
            } else {
                LookEffectItem lookEffectItem = adapter.getItem(holder.getAdapterPosition());
                // A null item for the tapped position means nothing opens.
                if (lookEffectItem != null) {
                    // Builds the deep link with the look's key as Guid plus two flags marking it
                    // as a saved look opened from the one-to-one history, sets the event source,
                    // then opens it.
                    HttpRequest request = new HttpRequest("ymk://action/shopmakeupcam/look?");
                    request.addFormField("Guid", lookEffectItem.getKey());
                    request.addFormField("IS_SAVED_LOOK", true);
                    request.addFormField("FROM_ONE_ON_ONE_HISTORY", true);
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.ONE_TO_ONE_HISTORY);
                    Intents.openUri(activity, Uri.parse(request.buildUrl()));
                }
            }
            return true; // consume event
        }

        private boolean onToggleEditMode(CallingHistorySavedLooksAdapter adapter, SelectableAdapter.SelectableViewHolder holder) {
            if (isLoginRequired()) return true; // consume event

            // Flips edit mode, redraws every row so each shows the new mode, then shows the
            // barrier only while editing.
            adapter.setEditMode(!adapter.isEditMode());
            adapter.notifyDataSetChanged();
            barrierView.setVisibility(adapter.isEditMode() ? View.VISIBLE : View.GONE);
            return false;
        }

        private boolean onBarrierTouch(CallingHistorySavedLooksAdapter adapter, View v, MotionEvent event, boolean insideExcludedView) {
            // insideExcludedView is true for touches on the excluded views, which bindViewHolder
            // sets to this row's root; those return false, while any other touch closes edit mode
            // and returns true.
            if(!insideExcludedView){
                closeBarrier(adapter);
                return true;
            }
            return false;
        }

        Single<CallingHistorySavedLooksAdapter> getCachedAdapter() {
            // Does not build anything; reached through refresh, it is always set because
            // ensurePlaceholderItem calls loadAdapter right after creating the row.
            return adapterSingle;
        }

        Single<CallingHistorySavedLooksAdapter> reset() {
            adapterSingle = null;
            return loadAdapter();
        }

        void closeBarrier(CallingHistorySavedLooksAdapter adapter) {
            // Hides the barrier, leaves edit mode and redraws the rows; called for a look tap
            // while editing, a barrier touch outside the row, and an empty-area tap.
            barrierView.setVisibility(View.GONE);
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();
        }

        private void registerDisposable(Disposable disposable) {
            // Hands the subscription to the activity only when it is a BaseFragmentActivity; for
            // any other activity it is not kept anywhere.
            if (activity instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity)activity).addDisposable(disposable);
            }
        }

        @Override
        public boolean equals(Object o) {
            // Rows are equal when they belong to the same account, whatever their look ids.
            if (o instanceof SavedLooksItem) {
                return ((SavedLooksItem)o).accountId == this.accountId;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Truncates the long to int; equal ids still give equal hashes, and for example
            // 4294967297 and 1 both hash to 1 while staying unequal.
            return (int)accountId;
        }

        @Override
        public SavedLooksViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new SavedLooksViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter<IFlexible> adapter, SavedLooksViewHolder holder, int position, List<Object> payloads) {
            // Each bind starts with the spinner shown and the error text hidden; the load
            // callbacks below change them.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.debugText.setVisibility(View.GONE);
            // Removes the listener from an earlier bind of this holder, so rebinding does not
            // stack listeners.
            if (holder.emptyTapListener != null) holder.recyclerView.removeOnItemTouchListener(holder.emptyTapListener);
            holder.emptyTapListener = new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // Only a finger-up is acted on, and only where no child view lies under it,
                    // which means empty space in the list.
                    if (e.getAction() != MotionEvent.ACTION_UP) return false;
                    if (rv.findChildViewUnder(e.getX(), e.getY()) != null) return false;

                    // A tap on an empty area of the list leaves edit mode
                    adapterSingle.subscribe(new Consumer<CallingHistorySavedLooksAdapter>() {
                        @Override
                        public void accept(CallingHistorySavedLooksAdapter adapter) throws Exception {
                            closeIfEditMode(adapter);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showError(holder, throwable);
                        }
                    });
                    return true; //consume the event
                }

                private void closeIfEditMode(CallingHistorySavedLooksAdapter adapter) throws Exception {
                    if (adapter.isEditMode()) {
                        closeBarrier(adapter);
                    }
                }
            };
            holder.recyclerView.addOnItemTouchListener(holder.emptyTapListener);
            // Only the current row's root is excluded, so barrier touches inside this row pass
            // through and touches elsewhere close edit mode.
            barrierView.clearExcludedViews();
            barrierView.addExcludedView(holder.rootView);
            // doFinally hides the spinner on both success and error; on success the cached adapter
            // is attached, and on error its text goes to the debug view.
            registerDisposable(loadAdapter()
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            hideProgress(holder);
                        }
                    }).subscribe(new Consumer<CallingHistorySavedLooksAdapter>() {
                        @Override
                        public void accept(CallingHistorySavedLooksAdapter adapter) throws Exception {
                            holder.recyclerView.setAdapter(adapter);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showError(holder, throwable);
                        }
                    }));
        }

        private static void hideProgress(SavedLooksViewHolder holder) throws Exception {
            holder.progressBar.setVisibility(View.GONE);
        }

        private static void showError(SavedLooksViewHolder holder, Throwable throwable) throws Exception {
            holder.debugText.setVisibility(View.VISIBLE);
            // Shows the throwable's toString, which holds its class name and message.
            holder.debugText.setText(throwable.toString());
        }

        void setItemSizeListener(ItemSizeListener itemSizeListener) {
            // Read later by createAdapter, so it must be set before the adapter is built.
            this.itemSizeListener = itemSizeListener;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_saved_looks;
        }

        static class SavedLooksViewHolder extends FlexibleViewHolder {
            private final View rootView;
            private final RecyclerView recyclerView;
            private final TextView debugText;
            private final View progressBar;
            /**
             * Kept so the next bind can remove it before adding its replacement.
             */
            private RecyclerView.OnItemTouchListener emptyTapListener;

            SavedLooksViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter);
                rootView = view;
                recyclerView = (RecyclerView)view.findViewById(R.id.saved_looks_recycler_view);
                debugText = (TextView)view.findViewById(R.id.saved_looks_debug_text);
                progressBar = view.findViewById(R.id.saved_looks_progress_bar);
            }

            @Override
            public void scrollAnimators(List<Animator> animators, int position, boolean isScrollingDown) {
                // Rows slide in from the left through the library's animator helper.
                eu.davidea.flexibleadapter.helpers.AnimatorHelper.slideInFromLeftAnimator(animators, this.itemView, mAdapter.getRecyclerView(), 0.1f);
            }
        }
    }
}
