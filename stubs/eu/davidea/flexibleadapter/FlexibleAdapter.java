// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * RecyclerView adapter over a list of IFlexible rows: each row names its layout, makes and binds its
 * own view holder. Adds expandable rows (their sub items are shown below them while expanded),
 * sections, scrollable headers on top, endless loading with a progress row, filtering through
 * IFilterable and scroll-in animations taken from FlexibleViewHolder.scrollAnimators.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        /** @return true when the click was handled */
        boolean onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface EndlessScrollListener {
        /** The last load brought no rows. */
        void noMoreLoad(int newItemsSize);

        /** The list was scrolled to its end: load the next page, then call onLoadMoreComplete. */
        void onLoadMore(int lastPosition, int currentPage);
    }

    /** Selection modes: none, one row at a time, many rows. */
    public static final int MODE_IDLE = 0, MODE_SINGLE = 1, MODE_MULTI = 2;

    private static final long ENTRY_STEP_DELAY = 50L;

    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;

    private final List<T> mItems = new ArrayList<>();
    private final List<T> mScrollableHeaders = new ArrayList<>();
    /** Rows before filtering, while a filter is set. */
    private List<T> mUnfilteredItems;
    private Serializable mFilter;
    private final SparseArray<T> mTypeInstances = new SparseArray<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RecyclerView mRecyclerView;

    private boolean mShowHeaders;
    private boolean mStickyHeaders;
    private boolean mNotifyChangeOfUnfilteredItems;
    private boolean mNotifyMoveOfFilteredItems;

    private boolean mAnimateOnForwardScrolling;
    private boolean mAnimateOnReverseScrolling = true;
    private boolean mEntryStep;
    private int mAnimateToLimit = Integer.MAX_VALUE;
    private long mAnimationDuration = 300L;
    private int mLastAnimatedPosition = -1;
    private int mStepCount;

    private boolean mAutoCollapseOnExpand;
    private int mMode = MODE_IDLE;
    private final List<Integer> mSelectedPositions = new ArrayList<>();

    private EndlessScrollListener mEndlessScrollListener;
    private T mProgressItem;
    private boolean mLoadingMoreAtStartUp;
    private boolean mTopEndless;
    private boolean mLoading;
    private int mEndlessPage = 1;

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    public FlexibleAdapter(List<T> items, Object listeners) {
        if (items != null) {
            mItems.addAll(prepare(items));
        }
        addListener(listeners);
    }

    /** Registers the listener for each listener type it implements. */
    public FlexibleAdapter<T> addListener(Object listener) {
        if (listener instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listener;
        }
        if (listener instanceof OnItemLongClickListener) {
            mItemLongClickListener = (OnItemLongClickListener) listener;
        }
        return this;
    }

    // ---- rows

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public T getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    public List<T> getCurrentItems() {
        return Collections.unmodifiableList(mItems);
    }

    public int getGlobalPositionOf(IFlexible item) {
        return item == null ? -1 : mItems.indexOf(item);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void updateDataSet(List<T> items) {
        updateDataSet(items, false);
    }

    /** Shows the given rows below the scrollable headers; every row is rebound, with or without animate. */
    public void updateDataSet(List<T> items, boolean animate) {
        List<T> rows = new ArrayList<>(mScrollableHeaders);
        if (items != null) {
            rows.addAll(prepare(items));
        }
        if (mFilter != null) {
            mUnfilteredItems = rows;
            rows = filtered(rows);
        }
        mItems.clear();
        mItems.addAll(rows);
        mLastAnimatedPosition = Math.min(mLastAnimatedPosition, mItems.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * Adds the header before each ISectionable row whose header is not in the list (when headers are
     * shown), and the sub items after each row that is expanded.
     */
    @SuppressWarnings("unchecked")
    private List<T> prepare(List<T> items) {
        List<T> rows = new ArrayList<>();
        for (T item : items) {
            if (mShowHeaders && item instanceof ISectionable) {
                IHeader header = ((ISectionable) item).getHeader();
                if (header != null && !rows.contains(header) && !items.contains(header)) {
                    rows.add((T) header);
                }
            }
            rows.add(item);
            if (item instanceof IExpandable && ((IExpandable) item).isExpanded()) {
                for (Object sub : subItemsOf(item)) {
                    if (!items.contains(sub)) {
                        rows.add((T) sub);
                    }
                }
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private List<T> subItemsOf(T item) {
        List<T> subItems = ((IExpandable) item).getSubItems();
        return subItems != null ? subItems : Collections.<T>emptyList();
    }

    // ---- view holders

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        int viewType = item.getItemViewType();
        mTypeInstances.put(viewType, item);
        return viewType;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        T item = mTypeInstances.get(viewType);
        if (item == null) {
            throw new IllegalStateException("No row of view type " + viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(item.getLayoutRes(), parent, false);
        return item.createViewHolder(view, (FlexibleAdapter) this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        T item = getItem(position);
        item.bindViewHolder((FlexibleAdapter) this, holder, position, payloads);
        animateView(holder, position);
        if (item != mProgressItem) {
            onLoadMore(position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    // ---- adding and removing

    private void addItem(int position, T item) {
        position = Math.max(0, Math.min(position, mItems.size()));
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    /** Adds a header row at the end; its rows come in through addItemToSection. */
    @SuppressWarnings("unchecked")
    public void addSection(IHeader header) {
        addItem(mItems.size(), (T) header);
    }

    /**
     * Puts item at index within header's section (clamped to the section's end) and makes header its
     * header. Without the header in the list the row goes to the end.
     */
    @SuppressWarnings("unchecked")
    public int addItemToSection(ISectionable item, IHeader header, int index) {
        item.setHeader(header);
        int headerPosition = getGlobalPositionOf(header);
        int position = mItems.size();
        if (headerPosition >= 0) {
            int sectionEnd = headerPosition + 1;
            while (sectionEnd < mItems.size() && !(mItems.get(sectionEnd) instanceof IHeader)) {
                sectionEnd++;
            }
            position = Math.min(headerPosition + 1 + Math.max(0, index), sectionEnd);
        }
        addItem(position, (T) item);
        return position;
    }

    /** Adds a row that stays above the data set, below the headers added before it. */
    public boolean addScrollableHeader(T header) {
        if (mScrollableHeaders.contains(header)) {
            return false;
        }
        addItem(mScrollableHeaders.size(), header);
        mScrollableHeaders.add(header);
        return true;
    }

    public void addScrollableHeaderWithDelay(final T header, long delay, final boolean scrollToPosition) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (addScrollableHeader(header) && scrollToPosition && mRecyclerView != null) {
                    mRecyclerView.scrollToPosition(getGlobalPositionOf(header));
                }
            }
        }, delay);
    }

    public void removeAllScrollableHeaders() {
        for (T header : mScrollableHeaders) {
            int position = mItems.indexOf(header);
            if (position >= 0) {
                mItems.remove(position);
                notifyItemRemoved(position);
            }
        }
        mScrollableHeaders.clear();
    }

    // ---- expandable rows

    public boolean isExpanded(int position) {
        T item = getItem(position);
        return item instanceof IExpandable && ((IExpandable) item).isExpanded();
    }

    /** When set, expanding a row first collapses the other expanded rows. */
    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean autoCollapse) {
        mAutoCollapseOnExpand = autoCollapse;
        return this;
    }

    /** Shows the sub items of the row at position below it. @return how many rows came in */
    public int expand(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable) || ((IExpandable) item).isExpanded()) {
            return 0;
        }
        if (mAutoCollapseOnExpand) {
            for (int other = mItems.size() - 1; other >= 0; other--) {
                if (other != position && collapse(other) > 0 && other < position) {
                    position = mItems.indexOf(item);
                }
            }
        }
        List<T> subItems = subItemsOf(item);
        ((IExpandable) item).setExpanded(true);
        if (!holdsRow(position, item)) {
            // A subclass that keeps its own rows counts the sub items from the expanded flag.
            notifyDataSetChanged();
            return subItems.size();
        }
        mItems.addAll(position + 1, subItems);
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, subItems.size());
        return subItems.size();
    }

    private boolean holdsRow(int position, T item) {
        return position < mItems.size() && mItems.get(position) == item;
    }

    public int expand(T item) {
        return expand(getGlobalPositionOf(item));
    }

    /** Hides the sub items of the row at position (and of its expanded sub items). @return rows gone */
    public int collapse(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable) || !((IExpandable) item).isExpanded()) {
            return 0;
        }
        List<T> subItems = subItemsOf(item);
        if (!holdsRow(position, item)) {
            ((IExpandable) item).setExpanded(false);
            notifyDataSetChanged();
            return subItems.size();
        }
        int count = 0;
        while (position + 1 + count < mItems.size() && subItems.contains(mItems.get(position + 1 + count))) {
            collapse(position + 1 + count);
            count++;
        }
        mItems.subList(position + 1, position + 1 + count).clear();
        ((IExpandable) item).setExpanded(false);
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, count);
        return count;
    }

    public int collapseAll() {
        int count = 0;
        for (int position = mItems.size() - 1; position >= 0; position--) {
            count += collapse(position);
        }
        return count;
    }

    /** Shows the sub items of every row that reports itself expanded and has them hidden. */
    public FlexibleAdapter<T> expandItemsAtStartUp() {
        for (int position = mItems.size() - 1; position >= 0; position--) {
            T item = mItems.get(position);
            if (item instanceof IExpandable && ((IExpandable) item).isExpanded()) {
                List<T> subItems = subItemsOf(item);
                if (!subItems.isEmpty() && !subItems.get(0).equals(getItem(position + 1))) {
                    ((IExpandable) item).setExpanded(false);
                    expand(position);
                }
            }
        }
        return this;
    }

    // ---- headers

    /** With headers shown, rows set later bring in their section header when it is missing. */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        mShowHeaders = displayHeaders;
        return this;
    }

    /** Kept as a setting only: headers scroll with their rows. */
    public FlexibleAdapter<T> setStickyHeaders(boolean sticky) {
        mStickyHeaders = sticky;
        return this;
    }

    // ---- filter

    public boolean hasFilter() {
        return mFilter != null;
    }

    public void setFilter(Serializable filter) {
        mFilter = filter;
    }

    /** Shows only the rows that are not IFilterable or match the filter; rows are then all rebound. */
    public void filterItems() {
        List<T> rows = mUnfilteredItems != null ? mUnfilteredItems : new ArrayList<>(mItems);
        mUnfilteredItems = mFilter != null ? rows : null;
        mItems.clear();
        mItems.addAll(mFilter != null ? filtered(rows) : rows);
        notifyDataSetChanged();
    }

    private List<T> filtered(List<T> rows) {
        List<T> result = new ArrayList<>();
        for (T item : rows) {
            if (!(item instanceof IFilterable) || ((IFilterable) item).filter(mFilter)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Kept as a setting only: filtering always rebinds every row. */
    public FlexibleAdapter<T> setNotifyChangeOfUnfilteredItems(boolean notify) {
        mNotifyChangeOfUnfilteredItems = notify;
        return this;
    }

    /** Kept as a setting only: filtering always rebinds every row. */
    public FlexibleAdapter<T> setNotifyMoveOfFilteredItems(boolean notify) {
        mNotifyMoveOfFilteredItems = notify;
        return this;
    }

    // ---- selection

    /** Leaving a mode clears the selection. */
    public void setMode(int mode) {
        if (mode != mMode) {
            clearSelection();
        }
        mMode = mode;
    }

    public int getSelectedItemCount() {
        return mSelectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(mSelectedPositions);
    }

    /** Selects the row, or unselects it when selected; in MODE_SINGLE others are unselected first. */
    public void toggleSelection(int position) {
        if (position < 0 || mMode == MODE_IDLE) {
            return;
        }
        if (mSelectedPositions.remove(Integer.valueOf(position))) {
            return;
        }
        if (mMode == MODE_SINGLE) {
            clearSelection();
        }
        mSelectedPositions.add(position);
    }

    public void clearSelection() {
        mSelectedPositions.clear();
    }

    // ---- scroll animations

    public FlexibleAdapter<T> setAnimationOnForwardScrolling(boolean enabled) {
        mAnimateOnForwardScrolling = enabled;
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean enabled) {
        mAnimateOnReverseScrolling = enabled;
        return this;
    }

    /** Rows bound together start one after another instead of at once. */
    public FlexibleAdapter<T> setAnimationEntryStep(boolean entryStep) {
        mEntryStep = entryStep;
        return this;
    }

    /** No row animates while the adapter holds more rows than this. */
    public FlexibleAdapter<T> setAnimateToLimit(int limit) {
        mAnimateToLimit = limit;
        return this;
    }

    public FlexibleAdapter<T> setAnimationDuration(long duration) {
        mAnimationDuration = duration;
        return this;
    }

    private void animateView(RecyclerView.ViewHolder holder, int position) {
        boolean forward = position > mLastAnimatedPosition;
        if (forward) {
            mLastAnimatedPosition = position;
        }
        if (!(holder instanceof FlexibleViewHolder) || getItemCount() > mAnimateToLimit
                || !(forward ? mAnimateOnForwardScrolling : mAnimateOnReverseScrolling && mAnimateOnForwardScrolling)) {
            return;
        }
        List<Animator> animators = new ArrayList<>();
        ((FlexibleViewHolder) holder).scrollAnimators(animators, position, forward);
        if (animators.isEmpty()) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(mAnimationDuration);
        if (mEntryStep && forward) {
            if (mStepCount == 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mStepCount = 0;
                    }
                });
            }
            set.setStartDelay(mStepCount++ * ENTRY_STEP_DELAY);
        }
        set.start();
    }

    // ---- endless scroll

    /** When set, the first page is asked for as soon as the listener is set. */
    public FlexibleAdapter<T> setLoadingMoreAtStartUp(boolean loadingAtStartUp) {
        mLoadingMoreAtStartUp = loadingAtStartUp;
        return this;
    }

    /** When set, more rows are loaded when the first row shows, and come in at the top. */
    public FlexibleAdapter<T> setTopEndless(boolean topEndless) {
        mTopEndless = topEndless;
        return this;
    }

    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        mEndlessScrollListener = listener;
        mProgressItem = progressItem;
        if (listener != null && mLoadingMoreAtStartUp) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadMore();
                }
            });
        }
        return this;
    }

    private void onLoadMore(int position) {
        if (mEndlessScrollListener == null || mLoading) {
            return;
        }
        if (mTopEndless ? position == 0 : position == getItemCount() - 1) {
            // Not while RecyclerView lays out: the progress row changes the list.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadMore();
                }
            });
        }
    }

    private void loadMore() {
        if (mEndlessScrollListener == null || mLoading) {
            return;
        }
        mLoading = true;
        int lastPosition = mTopEndless ? 0 : getItemCount() - 1;
        if (mProgressItem != null && !mItems.contains(mProgressItem)) {
            addItem(mTopEndless ? mScrollableHeaders.size() : mItems.size(), mProgressItem);
        }
        mEndlessScrollListener.onLoadMore(lastPosition, mEndlessPage);
    }

    /** Ends a load: the progress row goes, the new rows (if any) come in. */
    public void onLoadMoreComplete(List<T> newItems) {
        mLoading = false;
        int progressPosition = mProgressItem == null ? -1 : mItems.indexOf(mProgressItem);
        if (progressPosition >= 0) {
            mItems.remove(progressPosition);
            notifyItemRemoved(progressPosition);
        }
        int size = newItems == null ? 0 : newItems.size();
        if (size == 0) {
            if (mEndlessScrollListener != null) {
                mEndlessScrollListener.noMoreLoad(0);
            }
            return;
        }
        int position = mTopEndless ? mScrollableHeaders.size() : mItems.size();
        mItems.addAll(position, newItems);
        notifyItemRangeInserted(position, size);
        mEndlessPage++;
    }
}
