/*
 * Feeds a paged list of models to either a RecyclerView or a ListView from one adapter, loading
 * pages in background AsyncTasks and mirroring them in an on-device id-list cache (PageCache).
 * refresh() resets offset, hasMore and the task map and loads the offset-0 page remote-first;
 * binding a view near the end of the list starts the next page, which is read from the cache first
 * and fetched remotely only when the cache has nothing. Each finished page is handed to onLoaded
 * on the main thread, which appends it, advances offset by pageSize and tells the listener. items
 * and itemsById are changed together so that each id appears at most once. The loading, hasMore,
 * offset and loadTasks fields are the shared state that decides whether a bind, a refresh or a
 * cancellation starts or skips a load.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.model.AdPost;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.google.common.reflect.TypeToken;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements ListAdapter, so a ListView is served by getView and the observer bridge below. A
 * subclass must fix T and VH to concrete classes, because the constructor resolves them
 * reflectively from getClass(). VH needs a constructor that takes a single View.
 */
public abstract class PfPagingArrayAdapter<T extends Model, VH extends SimpleViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListAdapter {

    protected static String nullText = "null";
    /**
     * Static, so it is shared by every adapter instance. It maps each ListView observer to the
     * bridge made for it at registration, which lets unregisterDataSetObserver find the same
     * bridge again.
     */
    private static final ConcurrentHashMap<DataSetObserver, DataSetObserverBridge> observerBridges = new ConcurrentHashMap<>();
    /**
     * Adapter positions index straight into this list; the optional footer sits at position
     * items.size().
     */
    ArrayList<T> items = new ArrayList<>();
    /**
     * Set when refresh() runs while loads are disabled, or when isExpired() finds the data older
     * than a day. It is cleared once a page comes back with non-null results, and it is passed as
     * forceRefresh to the remote load on the refresh path.
     */
    public boolean needsRefresh = false;

    private long createCount;

    protected Context context;
    protected ViewGroup parentView;
    protected Resources resources;
    protected PostListListener listener = null;
    /**
     * Keys are Long.toString of the model id. The add and insert methods use this map to reject
     * items whose id is already present.
     */
    protected Map<String, T> itemsById = new HashMap<>();

    /**
     * Keyed by the offset each task loads. A key that is present means that page is in flight, and
     * loadPage refuses to start a second task for it.
     */
    private TreeMap<Integer, AsyncTask<Void, Void, NetworkCommon.PageResult<T>>> loadTasks = new TreeMap<>();
    /**
     * Null means there is no footer position; once it is set, getCount adds one trailing slot.
     */
    protected Integer footerLayoutRes = null;

    protected String listKey;
    private PageCache cacheLoader;
    private boolean cacheEnabled = true;
    /**
     * Default page size. The constructor replaces it only with larger values: 10 keeps 20, while
     * 30 gives 30.
     */
    protected int pageSize = 20;

    private boolean loadEnabled = true;
    private boolean loading = false;
    private boolean hasMore = true;
    /**
     * Only read through isAutoLoadEnabled; refresh() turns it off.
     */
    private boolean autoLoadEnabled = true;
    /**
     * Start index of the next page to request. Refreshing resets it to 0, and each completed load
     * advances it by pageSize.
     */
    private int offset = 0;
    protected int totalCount = 0;
    /**
     * Compared against 24 hours by isExpired().
     */
    protected long lastRefreshTime = System.currentTimeMillis();
    public boolean forceRefresh = false;
    protected String keyword = null;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Highest position bound as a regular item; stays -1 until one is bound.
     */
    protected int maxVisiblePosition = -1;
    final List<View> viewList = Collections.synchronizedList(new ArrayList<View>());
    private Class<T> modelClass;
    private Class<VH> viewHolderClass;
    protected final int itemLayoutRes;

    public PfPagingArrayAdapter(Context context, ViewGroup parent, int itemLayoutRes, int pageSize, String listKey, PostListListener listener, boolean cacheEnable) {
        setHasStableIds(true);
        this.context = context;
        resources = context.getResources();
        this.listener = listener;
        this.cacheEnabled = cacheEnable;
        // TypeToken resolves the type variable against the runtime subclass, so modelClass becomes
        // the model class used to parse cached JSON and viewHolderClass the holder class built by
        // reflection. The Class cast holds when the subclass supplies a plain class, not a
        // parameterized type.
        this.modelClass = (Class<T>) (new TypeToken<T>(getClass()) {
        }.getType());
        this.viewHolderClass = (Class<VH>) (new TypeToken<VH>(getClass()) {
        }.getType());
        // With a non-empty key this builds a PageCache, which reads its stored id list from the
        // database right away on the calling thread.
        setCacheKey(listKey);

        this.itemLayoutRes = itemLayoutRes;
        if (pageSize > 20) {
            this.pageSize = pageSize;
        }

        // Done last because it attaches the adapter to the view. For a RecyclerView it calls the
        // abstract createLayoutManager, which runs here, before the subclass constructor body has
        // set the subclass's fields.
        setParentView(parent);
    }

    @Override
    public long getItemId(int position) {
        T item = getItemAt(position);
        // The footer and any out-of-range position give -1; every other stable id is the model's
        // own id.
        return null == item ? -1 :  item.getId();
    }

    /**
     * Returns 0 for parent views or layout managers it does not recognise. For a staggered grid it
     * takes the smallest first-visible position across the spans: spans reporting [4, 2] give 2.
     */
    public int getFirstVisiblePosition() {
        int firstVisibleIdx = 0;
        if (parentView instanceof ListView) {
            firstVisibleIdx = ((ListView) parentView).getFirstVisiblePosition();
        } else if (parentView instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) parentView).getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                firstVisibleIdx = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int[] firstItem =  new int[((StaggeredGridLayoutManager) layoutManager).getSpanCount()];
                firstItem = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(firstItem);
                int minIdx = Integer.MAX_VALUE;
                for (int idx : firstItem) {
                    minIdx = Math.min(minIdx, idx);
                }
                firstVisibleIdx = minIdx;
            }
        }
        return firstVisibleIdx;
    }

    /*----------------------------------------
     * Setters Section
     *-----------------------------------------*/
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setCacheKey(String listKey) {
        // A null or empty key drops the cache, so pages then come only from loadRemotePage.
        if (listKey == null || listKey.isEmpty()) {
            cacheLoader = null;
            return;
        }
        if (null == cacheLoader) {
            cacheLoader = new PageCache(listKey);
        } else {
            // Re-keying an existing cache reloads its id list for the new key instead of making a
            // new PageCache.
            cacheLoader.setKey(listKey);
        }
    }

    /**
     * Appends only when the item has an id that is not already present, and notifies the insertion
     * at the old size. A null item or a duplicate id is only logged.
     */
    public void addItem(T item) {
        Long itemId = (item != null) ? item.getId() : null;
        if (itemId != null && !itemsById.containsKey(Long.toString(itemId))) {
            int position = items.size();
            items.add(item);
            itemsById.put(Long.toString(itemId), item);
            notifyItemInserted(position);
        } else {
            Log.d("Add fail with key: ", itemId);
        }
    }

    /**
     * Copies the input, then drops from the copy each item whose id is already known. The rest are
     * registered by id before all survivors are appended, and the whole data set is reported as
     * changed.
     */
    public void addAll(Collection<? extends T> items) {
        Collection<T> filteredItems = new ArrayList<>();
        filteredItems.addAll(items);
        for (T i : items) {
            if (itemsById.containsKey(i.getId().toString())) {
                filteredItems.remove(i);
                continue;
            }
            itemsById.put(i.getId().toString(), i);
        }
        this.items.addAll(filteredItems);
        notifyDataSetChanged();
    }

    /**
     * idx must lie within 0..items.size(), as ArrayList.add requires. A null id or duplicate id is
     * ignored silently here, unlike addItem, which logs it.
     */
    public void insertItem(T item, int idx) {
        Long itemId = (item != null) ? item.getId() : null;
        if (itemId != null && !itemsById.containsKey(Long.toString(itemId))) {
            this.items.add(idx, item);
            itemsById.put(Long.toString(itemId), item);
            notifyItemInserted(idx);
        }
    }

    public void removeItem(T item) {
        // The index is taken before removal so the notification names the position the item held.
        // An item that is not in the list changes nothing visible.
        int idx = items.indexOf(item);
        items.remove(item);
        Long itemId = (item != null) ? item.getId() : null;
        if (itemId != null && itemsById.containsKey(Long.toString(itemId))) {
            itemsById.remove(Long.toString(itemId));
        }
        if (idx >= 0) {
            notifyItemRemoved(idx);
        }
    }

    public void removeItemById(Long itemId) {
        if (itemId == null) return;
        // The id map yields the exact object, which is then located and removed from the list.
        T item = itemsById.remove(itemId.toString());
        if (item != null) {
            int idx = items.indexOf(item);
            items.remove(item);
            notifyItemRemoved(idx);
        }
    }

    public boolean containsId(Long itemId) {
        return (itemId != null) && itemsById.containsKey(itemId.toString());
    }

    /**
     * Clears the list and the id map together so later duplicate checks don't reject ids that are
     * no longer shown.
     */
    public void clearItems() {
        this.items.clear();
        this.itemsById.clear();
        notifyDataSetChanged();
    }

    /**
     * Hook called on the main thread after a cached page is shown and after every completed load.
     */
    protected void onDataChanged() {

    }

    /**
     * ListView path, reusing the RecyclerView holder machinery. A fresh view gets its holder
     * wrapped in HolderLayoutParams, and a recycled convertView gives the holder back through
     * those params. The cast holds because the item was inflated against the ListView parent,
     * which produces AbsListView.LayoutParams. Binding goes through onBindViewHolder, so ListView
     * scrolling also triggers paging.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        long totalTime = System.currentTimeMillis();
        View view;
        RecyclerView.ViewHolder holderView;
        if (convertView == null) {
            holderView = onCreateViewHolder(parent, getItemViewType(position));
            holderView.itemView.setLayoutParams(new HolderLayoutParams((AbsListView.LayoutParams) holderView.itemView.getLayoutParams(), holderView));
            view = holderView.itemView;
            ++createCount;
            Log.d(String.format(Locale.US, "GetView #%d, Create #%d: %d ms", position, createCount, System.currentTimeMillis() - totalTime));
        } else {
            view = convertView;
            holderView = ((HolderLayoutParams) convertView.getLayoutParams()).holder;
        }
        onBindViewHolder(holderView, position);
        totalTime = System.currentTimeMillis() - totalTime;
        aTime += totalTime;
        ++cnt;
        // Running average of bind time: binds taking 4 ms and 6 ms give aTime 10 and cnt 2, so the
        // average is 5.
        Log.d(String.format(Locale.US, "GetView #%d, duration %d ms. average ( %d / %d = %d )", position, totalTime, aTime, cnt, aTime / cnt));
        return view;
    }

    /**
     * Running totals behind the getView timing log.
     */
    private long aTime, cnt;

    /**
     * Carries the holder inside the view's layout params, much like a view tag. The super call
     * copies the original params, so sizing is unchanged.
     */
    private static class HolderLayoutParams extends android.widget.AbsListView.LayoutParams {
        public HolderLayoutParams(android.widget.AbsListView.LayoutParams lparams, RecyclerView.ViewHolder holder) {
            super(lparams);
            this.holder = holder;
        }

        RecyclerView.ViewHolder holder;
    }

    /**
     * Any other ViewGroup is only stored; it still matters for getFirstVisiblePosition and as a
     * type check.
     */
    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
        if (this.parentView instanceof RecyclerView) {
            bindRecyclerView((RecyclerView)this.parentView);
        } else if (this.parentView instanceof ListView) {
            ((ListView)this.parentView).setAdapter(this);
        }
    }

    private void bindRecyclerView(RecyclerView recyclerView) {

        // The adapter and layout manager are replaced only when the view is not already showing
        // this adapter, so re-binding keeps the existing layout manager.
        if (recyclerView.getAdapter() != this) {
            recyclerView.setAdapter(this);
            recyclerView.setLayoutManager(createLayoutManager());
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Staggered-grid gap handling is off while the grid scrolls and set to move items
                // between spans once it is idle, so spans are rebalanced only after scrolling
                // stops.
                if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                    } else {
                        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
                    }
                }
            }
        });
    }

    public ArrayList<T> getItems() {
        // Returns a copy, so callers can't change the list without the id map.
        return new ArrayList<T>(items);
    }

    /**
     * Takes the string form of the model's Long id, as the map keys it.
     */
    public T getItemById(String itemId) {
        if ((itemId == null) || !itemsById.containsKey(itemId)) {
            return null;
        }
        return itemsById.get(itemId);
    }

    /**
     * Cancels the tasks but leaves their entries in the map; each task's onCancelled removes its
     * own entry on the main thread.
     */
    public void cancelLoadTasks() {
        for (AsyncTask t : loadTasks.values()) {
            t.cancel(true);
        }
    }

    /**
     * Unlike refresh(), this starts no load and empties the list at once. The next bind of an
     * empty list starts loading again from offset 0 after the cancelled task has cleared loading.
     */
    public void resetLoading() {
        cancelLoadTasks();
        hasMore = true;
        offset = 0;
        loadTasks.clear();
        clearItems();
    }

    /**
     * Keeps the position: the old id leaves the map, and the new item is registered only if it has
     * an id. An item that is not in the list leaves everything unchanged.
     */
    public void replaceItem(T old, T nw) {
        int idx = indexOf(old);
        if (idx < 0) {
            return;
        }
        items.set(idx, nw);
        itemsById.remove(old.getId().toString());
        if (nw != null && nw.getId() != null) {
            itemsById.put(nw.getId().toString(), nw);
        }
        notifyItemChanged(idx);
    }

    /**
     * Set true by refresh() and never reset.
     */
    private boolean refreshed;

    public boolean isRefreshed() {
        return refreshed;
    }

    public void setLoadEnabled(boolean enabled) {
        loadEnabled = enabled;
        // Runs the refresh that refresh() deferred while loads were disabled.
        if (loadEnabled && needsRefresh) {
            refresh();
        }
    }

    /**
     * Restarts paging from offset 0. Current items are not cleared here; onLoaded clears them when
     * the offset-0 page arrives, so old content stays visible until its replacement is ready.
     */
    public void refresh() {
        if (!loadEnabled) {
            needsRefresh = true;
            return;
        }

        // Set before loadPage because doInBackground reads isLoading() to take the remote-first
        // path. It also stops onBindViewHolder from starting more loads meanwhile.
        loading = true;
        // The listener's loading indicator is raised here only when nothing is shown yet.
        if (items.size() == 0 && null != listener) {
            listener.onLoadingChanged(true);
        }

        // Cancel all on-going loadTasks
        for (AsyncTask t : loadTasks.values()) {
            t.cancel(true);
        }
        autoLoadEnabled = false;
        hasMore = true;
        offset = 0;
        // Emptying the map lets loadPage register the new offset-0 task.
        loadTasks.clear();

        loadPage();
        lastRefreshTime = System.currentTimeMillis();
        refreshed = true;
    }

    /**
     * While a load is running this does nothing and returns false.
     */
    public boolean tryRefresh() {
        if (loading) {
            return false;
        }
        refresh();
        return true;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     *
     * @param hasMore Whether more pages can be loaded.
     * @return true: setting has changed; false: otherwise.
     */
    public boolean setHasMore(boolean hasMore) {
        // Acts only when the value actually changes. With hasMore true, passing false sets it,
        // calls onLoadingChanged(true) and returns true; passing false again returns false.
        // Setting it back to true notifies a data change, so rebinding near the end can start
        // loading again.
        if (this.hasMore == !hasMore) {
            this.hasMore = hasMore;
            onLoadingChanged(!hasMore);
            if (hasMore) {
                notifyDataSetChanged();
            }
            return true;
        }
        return false;
    }


    public boolean isAutoLoadEnabled() {
        return autoLoadEnabled;
    }


    public void setAutoLoadEnabled(boolean autoLoadEnabled) {
        this.autoLoadEnabled = autoLoadEnabled;
    }

    public boolean isExpired() {
        // 24 hours: a last refresh 25 hours ago counts as expired and sets needsRefresh, which a
        // later cached load or setLoadEnabled(true) acts on.
        boolean expired = (System.currentTimeMillis() - lastRefreshTime) > (24 * DateUtils.HOUR_IN_MILLIS);
        if (expired) {
            needsRefresh = true;
        }
        return expired;
    }

    /**
     * Reads the cached page at the current offset on the calling thread, and only while the list
     * is empty. Adding the items is posted to the main thread.
     */
    public void loadFromCache() {
        if (items.size() == 0 && null != cacheLoader) {
            final NetworkCommon.PageResult<T> pageResult = cacheLoader.loadCachedPage(offset, pageSize);
            if (null != pageResult) {
                final ArrayList<T> results = pageResult.results;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addAll(results);
                        onDataChanged();
                    }
                });
            }
        }
    }

    /**
     * Starts one background load for the current offset.
     */
    private void loadPage() {
        if (loadTasks.containsKey(offset)) {
            Log.d("Already loading ", offset);
            return;
        }
        Log.d("Start loading ", offset);
        if (null != listener) {
            // Called for every page started, not only for refresh.
            listener.onRefreshRequested();
        }
        AsyncTask<Void, Void, NetworkCommon.PageResult<T>> t = new AsyncTask<Void, Void, NetworkCommon.PageResult<T>>() {

            @Override
            protected NetworkCommon.PageResult<T> doInBackground(Void... params) {
                NetworkCommon.PageResult<T> cachedResult = null;
                // When nothing is shown yet, the cached page is displayed first. Its items are
                // posted to the main thread so the adapter is not changed from the worker thread.
                if (items.size() == 0 && null != cacheLoader) {
                    cachedResult = cacheLoader.loadCachedPage(offset, pageSize);
                    if (null != cachedResult) {
                        final ArrayList<T> results = cachedResult.results;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                addAll(results);
                                onDataChanged();
                            }
                        });
                    }
                }
                NetworkCommon.PageResult<T> pageResult;
                // loading is true only when refresh() started this task; bind-started loads leave
                // it false. On the refresh path the remote page comes first. A non-null result
                // rewrites the cache from scratch: an empty result stores an empty id list, and a
                // non-empty one is recorded by onPageLoaded, which also saves. If the remote load
                // fails, the cached page is returned instead.
                if (isLoading()) {
                    pageResult = loadRemotePage(offset, pageSize, needsRefresh);
                    if (null != pageResult && null != pageResult.results) {
                        if (cacheLoader != null) {
                            // Clean up cache
                            cacheLoader.clearCache();
                            if (pageResult.results.isEmpty()) {
                                cacheLoader.saveToDatabase();
                            } else {
                                cacheLoader.onPageLoaded(pageResult);
                            }
                        }
                    } else if (cachedResult == null && cacheLoader != null){
                        pageResult = cacheLoader.loadCachedPage(offset, pageSize);
                    } else {
                        pageResult = cachedResult;
                    }
                } else {
                    // Cache-first path for later pages: reuses the cached page already read above,
                    // or reads it now.
                    if (cachedResult == null && cacheLoader != null) {
                        pageResult = cacheLoader.loadCachedPage(offset, pageSize);
                    } else {
                        pageResult = cachedResult;
                    }
                    if (null != pageResult && null != pageResult.results) {
                        if (!pageResult.results.isEmpty()) {
                            // The cached data was flagged stale, so a refresh is queued on the
                            // main thread and runs once no load is in progress.
                            if (needsRefresh) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isLoading()) {
                                            refresh();
                                        }
                                    }
                                });
                            }
                        } else {
                            // Empty cache. In this case, we always download new data.
                            pageResult = loadRemotePage(offset, pageSize, false);
                            if (null != cacheLoader) {
                                cacheLoader.onPageLoaded(pageResult);
                            }
                        }
                    } else {
                        // No cache
                        pageResult = loadRemotePage(offset, pageSize, false);
                        if (null != cacheLoader) {
                            cacheLoader.onPageLoaded(pageResult);
                        }
                    }
                }

                return pageResult;
            }

            // Runs on the main thread. It reads the offset field as it is when the load finishes.
            protected void onLoaded(NetworkCommon.PageResult<T> pageResult) {
                Log.d("Loading ", offset, " done");
                if (pageResult != null && pageResult.results != null) {
                    needsRefresh = false;
                }

                if (offset == 0) {
                    // A first page replaces the whole list. That includes cached items posted
                    // earlier, which were queued on the main thread before this result and are
                    // cleared here, then re-added if the remote page contains them.
                    clearItems();
                }

                loadTasks.remove(offset);

                // Paging stops when a page is empty or failed, or when the shown items reach the
                // total. With totalSize 45 and pageSize 20, pages of 20, 20 and 5 bring items to
                // 45, so hasMore becomes false.
                if (pageResult != null && (pageResult.results != null && pageResult.results.size() > 0)) {
                    addAll(pageResult.results);

                    // Stop loading if fetched all data.
                    if (pageResult.totalSize != null && items.size() >= pageResult.totalSize) {
                        hasMore = false;
                        onLoadingChanged(true);
                    }
                } else {
                    hasMore = false;
                    onLoadingChanged(true);
                }

                // Update total count
                if (null != pageResult && pageResult.totalSize != null) {
                    totalCount = pageResult.totalSize;
                }


                // Listener order: onEmpty, then onLoadingChanged(false), then onError with the
                // total when it is known. For the first page it also gets onStateChanged, whose
                // first argument is true when nothing loaded and whose second is true only when
                // the result was null.
                if (null != listener) {
                    // Notify listener so it can update UI
                    listener.onEmpty();
                    listener.onLoadingChanged(false);
                    if (null != pageResult && pageResult.totalSize != null)
                        listener.onError(pageResult.totalSize);
                    if (offset == 0) {
                        listener.onStateChanged(pageResult == null || pageResult.results == null || pageResult.results.isEmpty(), pageResult == null);
                    }
                }

                // Cleared and advanced last: a load at offset 0 with pageSize 20 moves the offset
                // to 20 for the next bind-triggered load. The offset advances even after a failed
                // page, but hasMore is false by then, so binds don't retry.
                loading = false;
                offset += pageSize;
                onDataChanged();

            }

            @Override
            protected void onPostExecute(NetworkCommon.PageResult<T> pageResult) {
                onLoaded(pageResult);
            }

            @Override
            protected void onCancelled() {
                // A refresh that cancelled this task has put its own load in its place; that one stays loading.
                if (loadTasks.get(offset) != null && loadTasks.get(offset) != this) {
                    return;
                }
                loadTasks.remove(offset);
                loading = false;
            }
        };
        // onPostExecute and onCancelled are delivered on the main thread, so when loadPage runs
        // there this put finishes before either can remove the entry.
        t.executeOnExecutor(PromisedTask.EXECUTOR);
        loadTasks.put(offset, t);
    }

    /*----------------------------------------
     * Overridable Methods
     *-----------------------------------------*/
    /**
     * Load a page (<code>pageSize</code> items) of data from a starting point (<code>offset</code>). This method is mostly used for pagination.
     * Note: This method is not running in main thread, please be careful when interacting with UI.
     *
     * @param offset New starting point on the contents.
     * @param pageSize The size of data need to load.
     * @param forceRefresh Means need to force refresh or not
     * @return A <code>PageResult</code> instance containing fetched data and total items.
     */
    protected abstract NetworkCommon.PageResult<T> loadRemotePage(int offset, int pageSize, boolean forceRefresh);

    /**
     * Empty hook for subclasses.
     *
     * @param pageResult A loaded page, can be null.
     */
    protected void onPageLoaded(NetworkCommon.PageResult<T> pageResult) {

    }

    /**
     * @return The layout manager for the RecyclerView.
     */
    protected abstract RecyclerView.LayoutManager createLayoutManager();

    /**
     * Callback when an item has been clicked.
     *
     * @param item The clicked item.
     */
    protected abstract void onItemClick(T item);

    /**
     * Prepare view for the given data.
     *
     * @param item The target data.
     * @param position The position of the item.
     * @param holder Holder instance that for inflating data into views.
     */
    protected abstract void bindItem(T item, int position, VH holder);

    /**
     * Prepare ad view for the given data.
     *
     * @param item The target adPost.
     * @param position The position of the item.
     * @param holder Holder of the ad view.
     */
    protected void bindAdView(AdPost item, int position, AdViewHolder holder) {
    }

    /**
     * Called with true whenever paging ends because no pages remain.
     */
    protected void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // Counts regular items, ads and the footer.
        return 3; // item, ad, footer
    }

    /** An item was bound to come into view; lists that log or mark what is seen take it. */
    protected void onItemShown(T item) {
    }

    /** A long press on an item; most lists take none. */
    protected void onItemLongClick(T item) {
    }

    /**
     * From now on getCount adds one trailing footer position that inflates this layout.
     */
    public void setFooterLayout(int layoutId) {
        this.footerLayoutRes = layoutId;
    }

    /*----------------------------------------
     * Misc. Methods
     *-----------------------------------------*/
    protected <T> PromisedTask<T, Void, T> createTask(final Activity activity) {
        return new PromisedTask<T, Void, T>() {
            @Override
            public T run(T result) {
                return result;
            }

            @Override
            public void onProgress(int progress) {
                super.onProgress(progress);
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).updateProgress(progress);
                }
            }
        };
    }

    /*----------------------------------------
     * ViewHolder Methods
     *-----------------------------------------*/
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // -202 inflates the ad layout, -201 the footer, and any other type the item layout. The
        // item holder is built through VH's (View) constructor; if that throws, the error is
        // logged and null is returned.
        if (viewType == -202) { // ad
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bc_view_pf_item_ad, parent, false);
            return new AdViewHolder(view);

        } else if (viewType != -201) { // not footer
            View view = LayoutInflater.from(parent.getContext()).inflate(this.itemLayoutRes, parent, false);
            VH holder;
            try {
                holder = viewHolderClass.getDeclaredConstructor(View.class).newInstance(view);
                return (RecyclerView.ViewHolder) holder;

            } catch (Exception e) {
                Log.e(e);
            }
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(footerLayoutRes, parent, false);
            if (null != listener) {
                // The listener receives each footer view as it is created.
                listener.onViewAttached(view);
            }
            return new FooterViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Automatic paging runs only while more pages exist and no refresh is in progress. It
        // triggers on an empty list or any position within the last 10 items: with 40 items,
        // positions 30 through 40 (the footer) start the page at the current offset. Repeat binds
        // in that window hit loadPage's in-flight check and start nothing new.
        if (hasMore && !isLoading()) {
            // If we are at the end (last 10 items), load more
            int itemCount = items.size();
            if (itemCount == 0 || (itemCount - 1 == position) || ((itemCount - 10) <= position)) {
                loadPage();
                if (null != listener) {
                    // Notify listener so it can update UI
                    listener.onLoadingChanged(true);
                }
            }
        }

        // The footer position has nothing to bind.
        if (position < items.size()) {
            if (getItemViewType(position) == -202) {
                T item = getItemAt(position);
                if (item != null && item instanceof AdPost) {
                    bindAdView((AdPost) item, position, (AdViewHolder) holder);
                }
            } else {
                final T item = getItemAt(position);
                this.bindItem(item, position, viewHolderClass.cast(holder));
                onItemShown(item);

                // Listeners are set again on every bind so a recycled view always acts on the item
                // it now shows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClick(item);
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onItemLongClick(item);
                        return true;
                    }
                });

                maxVisiblePosition = Math.max(maxVisiblePosition, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public int getItemViewType(int pos) {
        // Positions past the list are the footer, list entries that are AdPost instances are ads,
        // and the rest use RecyclerView's default type.
        if (pos >= items.size()) {
            return -201; // footer
        } else {
            if (isAdAt(pos)) {
                return -202; // ad
            } else {
                return super.getItemViewType(pos);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Wraps the ListView's observer so that RecyclerView-style notify calls also reach the
        // ListView.
        DataSetObserverBridge b = new DataSetObserverBridge(observer);
        observerBridges.put(observer, b);
        registerAdapterDataObserver(b);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        DataSetObserverBridge b = observerBridges.remove(observer);
        if (b == null) {
            return;
        }
        unregisterAdapterDataObserver(b);
    }

    /**
     * Bridging <code>ListAdapter.registerDataSetObserver/unregisterDataSetObserver</code> to
     * <code>RecyclerView.Adapter.registerAdapterDataObserver/unregisterAdapterDataObserver</code>
     * to trigger data changed event for the previous one.
     */
    private static class DataSetObserverBridge extends RecyclerView.AdapterDataObserver {
        private final DataSetObserver observer;

        DataSetObserverBridge(DataSetObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onChanged() {
            observer.onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            observer.onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            observer.onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            observer.onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            observer.onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            observer.onChanged();
        }
    }

    @Override
    public final int getCount() {
        // Counts the footer slot, so 20 items plus a footer gives 21; both ListView and
        // RecyclerView use this count.
        return items.size() + (footerLayoutRes != null ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public T getItemAt(int idx) {
        // Negative positions and the footer position both give null.
        if ((idx < 0) || (idx >= items.size())) {
            return null;
        }
        return items.get(idx);
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    private boolean isAdAt(int position) {
        // pos must be below items.size(); getItemViewType checks that first.
        final T item = items.get(position);
        return item instanceof AdPost;
    }

    public void sort(Comparator<? super T> comparator) {
        // Only the order changes; the id map is keyed by id, so it stays valid.
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    static class AdViewHolder extends SimpleViewHolder {
        ViewGroup adPanel;

        AdViewHolder(View v) {
            super(v);
            adPanel = (ViewGroup) v.findViewById(R.id.bc_ad_panel);
        }
    }

    private static class FooterViewHolder extends SimpleViewHolder {

        FooterViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Persists one list under a key derived from the list key: an ordered list of item cache ids
     * plus the total count, stored as a single Cache record, with each item's data in its own
     * record. loadCachedPage rebuilds a page by slicing the id list and parsing those records with
     * the adapter's modelClass. Access to the id list goes through locks on cacheList because
     * background loads and the main thread share it.
     */
    public class PageCache {
        private final Cache.CacheList cacheList = new Cache.CacheList();
        public PageCache(String listKey) {
            cacheList.idList = new ArrayList<>();
            setKey(listKey);
        }

        public void setKey(String listKey) {
            cacheList.setIdSuffix(listKey);
            // Changing the key reloads right away, replacing the in-memory ids with the ones
            // stored for the new key.
            loadFromDatabase();
        }


        public void loadFromDatabase() {
            // Cleared first, so a missing or unparsable record leaves an empty list, and
            // loadCachedPage then returns null for every offset.
            clearCache();
            final Cache cache = DatabaseManager.getSecondDao().getCache(cacheList.getCacheId());
            if (null != cache) {
                Cache.CacheList tmp = Model.fromJson(Cache.CacheList.class, cache.data);
                if (null == tmp || null == tmp.idList) {
                    Log.e("Load cache<", cacheList.getCacheId(), ">: fail: parse");
                } else {
                    synchronized (cacheList) {
                        cacheList.idList.addAll(tmp.idList);
                        cacheList.totalSize = tmp.totalSize;
                    }
                    Log.d("Loaded cache<", cacheList.getCacheId(), ">: size:", cacheList.idList.size());
                }
            } else {
                Log.e("Load cache<", cacheList.getCacheId(), ">: fail: db");
            }
        }

        public void saveToDatabase() {
            Cache cache;
            // The snapshot is taken under the lock; the database write happens outside it.
            synchronized (cacheList) {
                cache = cacheList.toCache();
            }
            DatabaseManager.getSecondDao().insertCache(cache);
            Log.d("Saved cache<", cacheList.getCacheId(), ">: size:", cacheList.idList.size());
        }

        public void clearCache() {
            synchronized (cacheList) {
                cacheList.idList.clear();
                cacheList.totalSize = 0;
            }
        }

        /**
         * Ignores null, empty or total-less results. Ids are appended, so they match offsets only
         * when pages arrive in order after a clear: the first page fills ids 0 to 19 and the next
         * 20 to 39. Items that are not Cache.Cacheable are skipped, which leaves such pages
         * shorter in the cache.
         */
        public void onPageLoaded(NetworkCommon.PageResult<T> result) {
            if (null == result || result.totalSize == null || null == result.results || result.results.isEmpty()) {
                return;
            }

            // Update idList
            List<Cache> dataList = new ArrayList<>();
            synchronized (cacheList) {
                if (null != result.totalSize) {
                    cacheList.totalSize = result.totalSize;
                }
                for (T i : result.results) {
                    if (null != i && Cache.Cacheable.class.isAssignableFrom(i.getClass())) {
                        cacheList.idList.add(((Cache.Cacheable) i).getCacheId());
                        dataList.add(((Cache.Cacheable) i).toCache());
                    }
                }
            }
            saveToDatabase();

            // Save page data to db
            Cache[] dataArray = new Cache[dataList.size()];
            DatabaseManager.getSecondDao().insertCaches(dataList.toArray(dataArray));
        }

        public NetworkCommon.PageResult<T> loadCachedPage(int offset, int pageSize) {
            // An offset outside the cached ids gives null, which callers treat as having no cache.
            if (offset < 0 || offset >= cacheList.idList.size()) {
                Log.d("No cache<", cacheList.getCacheId(), ">: offset:", offset, ", limit:", pageSize);
                return null;
            }

            NetworkCommon.PageResult<T> result = new NetworkCommon.PageResult<T>();
            result.totalSize = (int) cacheList.totalSize;
            result.results = new ArrayList<T>();
            List<String> idList;
            synchronized (cacheList) {
                idList = new ArrayList<String>(cacheList.idList);
            }
            // The bounds check above reads the list without the lock. If the copy turns out
            // shorter, the offset clamps to its size and the page comes back empty. Otherwise 45
            // ids with offset 40 and pageSize 20 trim pageSize to 5, giving ids 40 to 44.
            offset = Math.min(offset, idList.size());
            pageSize = Math.min(pageSize, idList.size() - offset);
            List<String> targetIds = idList.subList(offset, offset + pageSize);

            for (Cache cache : DatabaseManager.getSecondDao().getCaches(targetIds)) {
                // Ids with no stored record are skipped, so a page can hold fewer items than ids.
                if (null != cache) {
                    result.results.add(Model.fromJson(modelClass, cache.data));
                }
            }
            return result;
        }
    }

}
