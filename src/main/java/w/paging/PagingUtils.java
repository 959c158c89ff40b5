package w.paging;

import android.util.Pair;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.Log;
import com.pf.common.utility.Lists2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for load list by pages
 *
 */
public final class PagingUtils<K, V> {

    /**
     * Records which page failed and its keys, so the failure can be logged or retried with
     * getItem(position, true).
     */
    public static class PageFailedException extends RuntimeException {
        public final String failedItemKeys;
        public final int pageCount;
        public final int pageIndex;
        public final int pageSize;
        public final int failedItemKeySize;

        PageFailedException(Throwable cause, String failedItemKeys, int pageCount, int pageIndex, int pageSize, int failedItemKeySize) {
            super(cause);
            this.failedItemKeys = failedItemKeys;
            this.pageCount = pageCount;

            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
            this.failedItemKeySize = failedItemKeySize;
        }

        @Override
        public String toString() {
            return super.toString()
                    + " Load page " + pageIndex + " failed!"
                    + " Page count: " + pageCount
                    + " Page size: " + pageSize
                    + " Failed item key size: " + failedItemKeySize
                    + " failedItemKeys: " + failedItemKeys;
        }
    }

    /**
     * An observer who will be notified when some items have been loaded
     */
    public interface PageListener<K, V> {
        /**
         * A callback method which will be called when some items have been loaded
         *
         * @param itemsMap Items that have been loaded
         */
        void onPageLoaded(Map<K, V> itemsMap);

        /**
         * A callback method which will be called when some items failed to be loaded
         *
         * @param e Exception contains failure information
         */
        void onPageFailed(PageFailedException e);
    }

    /**
     * An observer who will be notified when a page of items has been loaded
     */
    public interface ItemsListener<V> {
        /**
         * A callback method which will be called when a page of items has been loaded
         *
         * @param items All items, NULL for those that are not loaded yet
         */
        void onItemsChanged(List<V> items);
    }

    /**
     * A single thread, so page loads on the shared executor run one at a time in submission order.
     */
    private static final Executor ioExecutor = Executors.newFixedThreadPool(1,
            NamedThreadFactory.withPrefix("PAGING_UTILS_IO_EXECUTOR"));
    private static final String TAG = "PagingUtils";
    /**
     * A sentinel that callers compare by reference with != , so findPagePosition must return this
     * exact instance and never an equal copy.
     */
    private static final Pair<Integer, Integer> emptyPosition = new Pair<>(-1, -1);

    /**
     * Fixed copy of the initial keys. Page key ranges are always cut from this list, even after
     * removeKey has shrunk keys.
     */
    private final List<K> rawKeys;
    private final PageLoader<K, V> loader;
    private final Executor executor;
    private final PagingConfig<? extends K> config;

    private final PageListener<K, V> defaultPageListener = new PageListener<K, V>() {
        @Override
        public void onPageLoaded(Map<K, V> itemsMap) {
        }

        @Override
        public void onPageFailed(PageFailedException e) {
            Log.e(TAG, "", e);
        }
    };
    private final ItemsListener<V> defaultItemsListener = new ItemsListener<V>() {
        @Override
        public void onItemsChanged(List<V> items) {
        }
    };

    /**
     * All keys. Includes all the keys that are not loaded yet.
     * The index displayed to the user should always equal to the index in this list.
     */
    private final List<K> keys = new LinkedList<>();

    /**
     * All items. It may include NULL for those that are not loaded yet
     */
    private final List<List<V>> pages = new LinkedList<>();
    /**
     * A page index is in loadingPages from request until a successful load, then moves to
     * loadedPages.
     */
    private final Set<Integer> loadingPages = new HashSet<>();
    private final Set<Integer> loadedPages = new HashSet<>();

    private PageListener<K, V> pageListener = defaultPageListener;
    private ItemsListener<V> itemsListener = defaultItemsListener;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * @param executor Executor to load pages on, the shared IO executor is used if null
     */
    public PagingUtils(List<K> initKeys,
                       PageLoader<K, V> loader, PagingConfig<? extends K> config,
                       Executor executor) {
        rawKeys = ImmutableList.copyOf(initKeys);

        this.loader = loader;
        this.config = config;
        if (executor == null) this.executor = ioExecutor;
        else this.executor = executor;

        // keys must be filled before preloadPages looks up the initial key. initPages must run
        // before it so the pages exist to load into.
        keys.addAll(initKeys);
        initPages();
        preloadPages();
    }

    public PagingUtils(List<K> initKeys, PageLoader<K, V> loader) {
        // The default config preloads nothing because it has no initial key.
        this(initKeys, loader, new PagingConfig.PagingConfigBuilder<K>().build(), ioExecutor);
    }

    public Optional<V> getItem(int position) {
        return getItem(position, false);
    }


    /**
     * @param position The position to get the item
     * @param force    If force is true, this method will attempt to load the page even if the page
     *                 has attempt to load before.
     * @return Item if present at {@code position}
     */

    public Optional<V> getItem(int position, boolean force) {
        // The item may be absent either because the position is out of range or because its page
        // has not loaded yet.
        if (position < 0 || position >= getSize()) return Optional.absent();

        Pair<Integer, Integer> pagePosition = findPagePosition(position);
        if (pagePosition != emptyPosition) {
            // Side effect: asks for the page to load, so a later ItemsListener call delivers the
            // value that is absent now.
            disposables.add(loadPage(pagePosition.first, force));
            return Optional.fromNullable(pages.get(pagePosition.first).get(pagePosition.second));
        } else {
            return Optional.absent();
        }
    }

    /**
     * Removes the key and its slot, so every later position shifts down by one.
     */
    public boolean removeKey(K key) {
        if (!keys.contains(key)) return false;
        int rawIndex = keys.indexOf(key);
        Pair<Integer, Integer> pagePosition = findPagePosition(rawIndex);
        if (pagePosition != emptyPosition) {
            keys.remove(key);
            pages.get(pagePosition.first).remove(pagePosition.second.intValue());
            return true;
        } else {
            return false;
        }
    }

    public int getSize() {
        return keys.size();
    }

    public List<K> getKeys() {
        // Returns the live list, so changes made through it change this object's positions.
        return keys;
    }

    /**
     * {@link PagingUtils} only keeps one {@link PageListener} at a time.
     * When registered, previous listeners will be removed.
     *
     * @param listener null is OK
     */
    public void setPageListener(PageListener<K, V> listener) {
        pageListener = listener == null ? defaultPageListener : listener;
    }

    /**
     * {@link PagingUtils} only keeps one {@link ItemsListener} at a time.
     * When registered, previous listeners will be removed.
     *
     * @param listener null is OK
     */
    public void setItemsListener(ItemsListener<V> listener) {
        this.itemsListener = listener == null ? defaultItemsListener : listener;
    }

    public void cancelAll() {
        // CompositeDisposable stays disposed. Loads started by later getItem calls are added to it
        // and disposed at once.
        disposables.dispose();
    }

    /**
     * @param index Position over all items
     * @return Position over the page containing the object at {@code index}
     * Returns {@link #emptyPosition} if index is out of range
     */
    private Pair<Integer, Integer> findPagePosition(int index) {
        if (index < 0 || index >= getSize()) return emptyPosition;

        // Walks cumulative page sizes. Example: with page sizes [10, 10, 3], index 12 maps to page
        // 1, offset 2.
        int sum = 0;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).size() + sum > index) {
                return new Pair<>(i, index - sum);
            }
            sum += pages.get(i).size();
        }
        return emptyPosition;
    }

    private List<V> flattenPages() {
        return Lists2.concat(pages);
    }

    private void initPages() {
        // Example: 23 keys with pageSize 10 give two full pages of 10 null slots plus a last page
        // of 3, and the page count logged is 3.
        int fullPageNum = rawKeys.size() / config.pageSize;
        for (int i = 0; i < fullPageNum; i++) {
            List<V> page = new LinkedList<>();
            for (int j = 0; j < config.pageSize; j++) {
                page.add(null);
            }
            pages.add(page);
        }
        int lastPageSize = rawKeys.size() - config.pageSize * fullPageNum;
        if (lastPageSize > 0) {
            List<V> page = new LinkedList<>();
            for (int j = 0; j < lastPageSize; j++) {
                page.add(null);
            }
            pages.add(page);
            fullPageNum++;
        }
        Log.d(TAG, "rawKeys size = " + rawKeys.size() + " pageSize = " + config.pageSize + " pageCount = " + fullPageNum);
        for (int i = 0; i < pages.size(); i++) {
            Log.d(TAG, "Page " + i + " size = " + pages.get(i).size());
        }
    }

    private Disposable loadPage(final int pageIndex, boolean force) {
        // force reloads even a page that is loaded or in flight. Otherwise each page is requested
        // only once.
        if ((!loadedPages.contains(pageIndex) && !loadingPages.contains(pageIndex)) || force) {
            loadingPages.add(pageIndex);
            final List<K> pageKeys;
            // Only the last page may be short, so its keys run to the end of rawKeys.
            if (pageIndex < pages.size() - 1)
                pageKeys = rawKeys.subList(pageIndex * config.pageSize, (pageIndex + 1) * config.pageSize);
            else
                pageKeys = rawKeys.subList(pageIndex * config.pageSize, rawKeys.size());
            Log.d(TAG, "loadPage " + pageIndex + " size = " + pageKeys.size());

            // The loader runs on the executor. Results and errors come back on the main thread, so
            // pages and the page sets are changed only there.
            return Observable.fromCallable(new Callable<Map<K, V>>() {
                @Override
                public Map<K, V> call() throws Exception {
                    return loader.loadItems(pageKeys);
                }
            })
                    .subscribeOn(Schedulers.from(executor))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Map<K, V>>() {
                        @Override
                        public void accept(Map<K, V> map) throws Exception {
                            onLoaded(map);
                        }

                        public void onLoaded(Map<K, V> map) {
                            Preconditions2.checkNotNull(map);

                            // Items follow pageKeys order. A key missing from the map leaves a
                            // null slot, which getItem reports as absent.
                            List<V> items = new LinkedList<>();
                            for (K key : pageKeys) if (keys.contains(key)) items.add(map.get(key));
                            pages.set(pageIndex, items);
                            loadingPages.remove(pageIndex);
                            loadedPages.add(pageIndex);
                            pageListener.onPageLoaded(map);
                            if (itemsListener != null) {
                                itemsListener.onItemsChanged(flattenPages());
                            }
                            Log.d(TAG, "Page " + pageIndex + " loaded: key size = " + pageKeys
                                    .size() + " item size = " + map.size());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onError(throwable);
                        }

                        // The page stays in loadingPages, so only a forced getItem requests it
                        // again.
                        public void onError(Throwable throwable) {
                            pageListener.onPageFailed(new PageFailedException(throwable,
                                    pageKeys.toString(), pages.size(), pageIndex, config.pageSize
                                    , pageKeys.size()));
                        }
                    });
        } else {
            return Disposables.disposed();
        }
    }

    private void preloadPages() {
        // Without an initial key, nothing loads until getItem is called.
        if (config.initialKey == null) return;

        for (int pageIndex : pagesAround(
                config.initialKey,
                config.preloadCount)) {
            disposables.add(loadPage(pageIndex, false));
        }
    }

    /**
     * Pages alternate around the page of {@code key}, starting on the side the key is closer to.
     */
    private List<Integer> pagesAround(K key, int count) {
        // Clamps count to the page count, so no more pages are requested than exist.
        if (count > pages.size()) return pagesAround(key, pages.size());

        List<Integer> result = new LinkedList<>();
        if (count <= 1) {
            result.add(pageIndexOf(key));
            return result;
        }

        Pair<Integer, Integer> pagePos = findPagePosition(keys.indexOf(key));
        if (pagePos != emptyPosition) {
            result.add(pagePos.first);
            // A key in the second half of its page goes forward first, otherwise backward.
            int direction = pagePos.second >= config.pageSize / 2 ? 1 : -1;
            for (int i = count - 1; i > 0; i--) {
                // Steps grow by one and flip direction each time. Example: starting at page 5 of
                // 10, going forward, count 4 gives 5, 6, 4, 7.
                int newIndex = result.get(result.size() - 1) + (count - i) * direction;
                if (newIndex >= 0 && newIndex < pages.size()) {
                    result.add(newIndex);
                    direction *= -1;
                } else if (newIndex < 0) {
                    do {
                        result.add(result.get(result.size() - 1) + 1);
                    } while (--i > 0);
                } else if (newIndex >= pages.size()) {
                    // At the last page, the remaining pages are taken in descending order from the
                    // last one added.
                    do {
                        result.add(result.get(result.size() - 1) - 1);
                    } while (--i > 0);
                }
            }
        } else {
            result.add(pageIndexOf(key));
        }
        return result;
    }

    private int pageIndexOf(K key) {
        // Uses the index in rawKeys, so the result matches the page ranges loadPage cuts.
        return rawKeys.indexOf(key) / config.pageSize;
    }

    public interface PageLoader<K, V> {
        /**
         * Loads items with {@code keys}
         *
         * @param keys Only keys of these items need to be loaded
         * @return All loaded items
         */
        Map<K, V> loadItems(List<K> keys);
    }

    public static class PagingConfig<Key> {

        /**
         * Defaults: pages of 10, one page preloaded, and no initial key.
         */
        public static final class PagingConfigBuilder<Key> {
            private int pageSize = 10;
            private int preloadCount = 1;
            private Key key;

            public PagingConfig<Key> build() {
                return new PagingConfig<>(pageSize, preloadCount, key);
            }
        }

        public final int pageSize;
        public final int preloadCount;
        public final Key initialKey;

        private PagingConfig(int pageSize, int preloadCount, Key initialKey) {
            this.pageSize = pageSize;
            this.preloadCount = preloadCount;
            this.initialKey = initialKey;

        }
    }
}
