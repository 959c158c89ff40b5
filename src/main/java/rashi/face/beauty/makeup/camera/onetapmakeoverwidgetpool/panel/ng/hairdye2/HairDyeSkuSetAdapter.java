/*
 * Feeds a RecyclerView of hair-dye sku sets, each row showing an oval split between two
 * palette-color thumbnails. updateSkuSets filters the incoming set data on an IO thread and drops
 * any set whose item metadata is not ready. It records the sku guids of the sets it keeps, has
 * VenusHelper prepare palettes for those guids, and then replaces the items on the main thread
 * with a placeholder at position 0. On bind, a set without patterns first loads them and then
 * refreshes its row. A set that has patterns gets its drawable from cached bitmaps or from
 * HairDyeDrawableLoader on a dedicated thread pool, and every pending load sits in a
 * CompositeDisposable that is cleared when the adapter detaches.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.BitmapCache;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSet;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.HairDyeCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SkuSetAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;

/**
 * Adapter with two view types: the placeholder row and the two-color drawable rows.
 */
public final class HairDyeSkuSetAdapter extends SkuSetAdapter<HairDyeSkuSetAdapter.HairDyeSkuSetItem, HairDyeSkuSetAdapter.HairDyeViewHolder> {

    private static final String TAG = "HairDyeSkuSetAdapter";

    /**
     * Static, so decoded thumbnails are shared by every adapter instance; keys are the thumbnail
     * paths returned by HairDyeCache.findThumb.
     */
    private static final BitmapCache<String> bitmapCache = new BitmapCache<>(4096, "HairDyeSkuSetAdapter");

    /**
     * Guids of items in every set that passed the metadata check. It is written from the IO-thread
     * stream and read in buildSkuSetRequest, hence the concurrent set. Nothing here removes
     * entries, so it only grows across updates.
     */
    private final Set<String> loadedSkuGuids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Holds the pattern loads started in onBindViewHolder and the drawable loads started by
     * holders, so that detaching can stop them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * A plain HashSet. It is used only from onBindViewHolder and from the completion callback, which
     * runs after the switch to the main thread.
     */
    private final Set<String> loadingSkuGuids = new HashSet<>();

    public HairDyeSkuSetAdapter(final Activity activity,
                                HairDyeViewTypeFactory.PlaceholderItemFactory placeholderFactory,
                                HairDyeViewTypeFactory.DrawableItemFactory drawableFactory) {
        // The factories are passed placeholder first, drawable second; getItemViewType returns 0
        // for the placeholder and 1 for every other row.
        super(activity, Arrays.<HairDyeViewTypeFactory>asList(placeholderFactory, drawableFactory));
    }

    /**
     * Returns the row's two bitmaps, upper first. If the item already has two colors and both
     * thumbnails are in the cache, it emits at once. Otherwise it runs the loader, which may
     * complete without emitting when no drawable can be built.
     */
    public Observable<List<Bitmap>> loadBitmaps(int index) {

        final HairDyeSkuSetItem item = getItem(index);

        final List<YMKPrimitiveData.ColorData> colors = item.getColors();

        // Colors are only stored by HairDyeDrawableLoader, so fewer than two means the loader has
        // not yet succeeded for this item.
        if (CollectionUtils.isEmpty(colors) || colors.size() < 2) {
            return loadDrawable(item).map(new Function<TwoColorDrawable, List<Bitmap>>() {
                @Override
                public List<Bitmap> apply(TwoColorDrawable drawable) throws Exception {
                    return Lists.newArrayList(drawable.getUpperBitmap(), drawable.getLowerBitmap());
                }
            });
        }

        // getIfNotRecycled gives null for a missing or recycled bitmap; either case falls through
        // to a full reload.
        Bitmap upperBitmap = bitmapCache.getIfNotRecycled(HairDyeCache.findThumb(colors.get(0).getPaletteGuid(), colors.get(0).getColorGuid()));
        Bitmap lowerBitmap = bitmapCache.getIfNotRecycled(HairDyeCache.findThumb(colors.get(1).getPaletteGuid(), colors.get(1).getColorGuid()));

        if (upperBitmap != null && lowerBitmap != null) {
            return Observable.<List<Bitmap>>just(Lists.newArrayList(upperBitmap, lowerBitmap));
        } else {
            return loadDrawable(item).map(new Function<TwoColorDrawable, List<Bitmap>>() {
                @Override
                public List<Bitmap> apply(TwoColorDrawable drawable) throws Exception {
                    return Lists.newArrayList(drawable.getUpperBitmap(), drawable.getLowerBitmap());
                }
            });
        }
    }

    /**
     * Emits at most one drawable, on the drawable pool. Absent results and cancelled tasks are
     * filtered out, so a subscriber can see completion without any item.
     */
    private static Observable<TwoColorDrawable> loadDrawable(HairDyeSkuSetItem item) {
        // the loader runs inside a FutureTask so that disposing the stream cancels and interrupts it
        final FutureTask<Optional<TwoColorDrawable>> task = new FutureTask<>(new HairDyeViewHolder.HairDyeDrawableViewHolder.HairDyeDrawableLoader(item));
        return Observable.fromCallable(new Callable<Optional<TwoColorDrawable>>() {
            @Override
            public Optional<TwoColorDrawable> call() throws Exception {
                task.run();
                // Running an already cancelled FutureTask does nothing, and get() on it would
                // throw CancellationException; returning absent avoids that.
                if (task.isCancelled()) {
                    return Optional.absent();
                } else {
                    return task.get();
                }
            }
        }).subscribeOn(HairDyeViewHolder.HairDyeDrawableViewHolder.drawableExecutorScheduler).filter(new Predicate<Optional<TwoColorDrawable>>() {
            @Override
            public boolean test(Optional<TwoColorDrawable> drawableOptional) throws Exception {
                return drawableOptional.isPresent();
            }
        }).map(new Function<Optional<TwoColorDrawable>, TwoColorDrawable>() {
            @Override
            public TwoColorDrawable apply(Optional<TwoColorDrawable> drawableOptional) throws Exception {
                return drawableOptional.get();
            }
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                // Runs on completion, error or dispose. If the loader is still running,
                // cancel(true) interrupts its thread so checkInterrupted can stop it; after a
                // normal finish the call has no effect.
                task.cancel(true);
            }
        });
    }

    /**
     * Needs at least one color (two for the lower path); returns "" for a missing path so the
     * loader only has to compare against "".
     */
    private static String getUpperColorPath(List<YMKPrimitiveData.ColorData> colors) {
        String path = HairDyeCache.findThumb(colors.get(0).getPaletteGuid(), colors.get(0).getColorGuid());
        return TextUtils.isEmpty(path) ? "" : path;
    }

    private static String getLowerColorPath(List<YMKPrimitiveData.ColorData> colors) {
        String path = HairDyeCache.findThumb(colors.get(1).getPaletteGuid(), colors.get(1).getColorGuid());
        return TextUtils.isEmpty(path) ? "" : path;
    }

    /**
     * Nothing happens until the Completable is subscribed. Items are replaced only after palette
     * preparation completes, and an error at any step skips replaceItems.
     */
    public Completable updateSkuSets(final Iterable<SkuSetUnit.SkuSetData> inputs) {

        return buildSkuSetStream(inputs)

                .flatMap(new Function<List<HairDyeSkuSetItem>, SingleSource<List<HairDyeSkuSetItem>>>() {
                    @Override
                    public SingleSource<List<HairDyeSkuSetItem>> apply(List<HairDyeSkuSetItem> items) throws Exception {
                        // buildSkuSetRequest is called only here, after the stream has filled
                        // loadedSkuGuids. toSingleDefault passes the item list on once the
                        // palettes are prepared.
                        return buildSkuSetRequest().toSingleDefault(items);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())

                .map(new Function<List<HairDyeSkuSetItem>, Boolean>() {
                    @Override
                    public Boolean apply(List<HairDyeSkuSetItem> items) throws Exception {
                        // Runs on the main thread because of the observeOn above, since replacing
                        // items changes adapter state.
                        replaceItems(items);
                        return true;
                    }
                }).ignoreElement();
    }

    /**
     * Turns the inputs into row items in input order, then adds the placeholder in front.
     */
    private Single<List<HairDyeSkuSetItem>> buildSkuSetStream(Iterable<SkuSetUnit.SkuSetData> inputs) {

        return Observable.fromIterable(inputs)
                .filter(new Predicate<SkuSetUnit.SkuSetData>() {
                    @Override
                    public boolean test(SkuSetUnit.SkuSetData skuSetData) throws Exception {
                        // Reference comparison against the shared EMPTY sentinel.
                        return skuSetData.getSkuSet() != SkuSet.EMPTY;
                    }
                })
                .filter(new Predicate<SkuSetUnit.SkuSetData>() {
                    @Override
                    public boolean test(SkuSetUnit.SkuSetData skuSetData) throws Exception {
                        // Keeps a set when non-deleted sets are shown and this one is not deleted,
                        // or when SkuSetUnit.isExcluded is true for its id.
                        return (SkuSetUnit.shouldShowNonDeletedSkuSets() && !skuSetData.getSkuSet().isDeleted()) || SkuSetUnit.isExcluded(skuSetData.getSkuSet().getSkuSetId());
                    }
                }).concatMapSingle(new Function<SkuSetUnit.SkuSetData, SingleSource<SkuSetUnit.SkuSetData>>() {
                    @Override
                    public SingleSource<SkuSetUnit.SkuSetData> apply(SkuSetUnit.SkuSetData skuSetData) throws Exception {
                        // concatMapSingle waits for each set's product source before it starts the
                        // next, so output order matches input order.
                        return Single.zip(skuSetData.getProductsSource(), Single.just(skuSetData), new BiFunction<Collection<rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetItem>, SkuSetUnit.SkuSetData, SkuSetUnit.SkuSetData>() {
                            @Override
                            public SkuSetUnit.SkuSetData apply(Collection<rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetItem> skuSetItems, SkuSetUnit.SkuSetData skuSetData) throws Exception {
                                Collection<String> skuGuids = new HashSet<>();

                                for (final rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetItem skuSetItem : skuSetItems) {
                                    skuGuids.add(skuSetItem.getSkuGuid());

                                    // A single item with STATUS_NOT_READY discards the whole set.
                                    // Because addAll runs only after the loop, none of that set's
                                    // guids reach loadedSkuGuids.
                                    int isReady = SkuManager2.getInstance().getMetadataStatus(BeautyMode.HAIR_DYE.getFeatureType().toString(), skuSetItem.getSkuGuid(), SkuUnit2.getSkuWhiteList());
                                    if (isReady == SkuManager2.STATUS_NOT_READY) {
                                        Log.d(TAG, "The metadata of sku item guid: " + skuSetItem.getSkuGuid() + " is not ready");
                                        return SkuSetUnit.SkuSetData.EMPTY;
                                    }
                                }

                                loadedSkuGuids.addAll(skuGuids);
                                return skuSetData;
                            }
                        });
                    }
                })
                .filter(new Predicate<SkuSetUnit.SkuSetData>() {
                    @Override
                    public boolean test(SkuSetUnit.SkuSetData skuSetData) throws Exception {
                        // Drops the sets marked not ready above.
                        return skuSetData != SkuSetUnit.SkuSetData.EMPTY;
                    }
                }).map(new Function<SkuSetUnit.SkuSetData, HairDyeSkuSetItem>() {
                    @Override
                    public HairDyeSkuSetItem apply(SkuSetUnit.SkuSetData skuSetData) throws Exception {
                        return new HairDyeSkuSetItem(skuSetData);
                    }
                }).toList()
                .map(new Function<List<HairDyeSkuSetItem>, List<HairDyeSkuSetItem>>() {
                    @Override
                    public List<HairDyeSkuSetItem> apply(List<HairDyeSkuSetItem> hairDyeSkuSetItems) throws Exception {
                        // Position 0 always holds the placeholder, so the list has at least one
                        // item even when no set survives.
                        hairDyeSkuSetItems.add(0, HairDyeSkuSetItem.EMPTY);
                        return hairDyeSkuSetItems;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    private Completable buildSkuSetRequest() {
        // Snapshot of the concurrent set, taken when the request is built.
        final List<String> skuSetGuids = new ArrayList<>(loadedSkuGuids);

        return VenusHelper.getInstance().prepareHairDyePalettes(skuSetGuids).ignoreElement();
    }

    @Override
    public int getItemViewType(int position) {
        final HairDyeSkuSetItem item = getItem(position);
        // Identity check against the sentinel: 0 for the placeholder, 1 for drawable rows.
        return item == HairDyeSkuSetItem.EMPTY ? 0 : 1;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // clear disposes every pending load but, unlike dispose, leaves the composite usable for
        // later binds.
        disposables.clear();
    }

    @Override
    public void onBindViewHolder(HairDyeViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final HairDyeSkuSetItem item = getItem(position);

        final SkuSetUnit.SkuSetData skuSetData = item.getSkuSetData();

        // A set whose patterns are already loading is skipped entirely and keeps what the holder
        // showed. The placeholder is never bound here.
        if (!loadingSkuGuids.contains(skuSetData.getSkuSet().getSkuSetId()) && item != HairDyeSkuSetItem.EMPTY) {
            // Without patterns the row is loaded first. refreshItem then triggers a second bind
            // that takes the else branch. The position is the one captured at this bind.
            if (CollectionUtils.isEmpty(skuSetData.getPatterns())) {
                holder.clearDrawable();
                loadingSkuGuids.add(skuSetData.getSkuSet().getSkuSetId());
                disposables.add(skuSetData.loadPatterns().observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                // Runs on success, error and dispose, so a failed load can start
                                // again on a later bind.
                                loadingSkuGuids.remove(skuSetData.getSkuSet().getSkuSetId());
                            }
                        })
                        .subscribe(new Action() {
                            @Override
                            public void run() throws Exception {
                                refreshItem(position);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(TAG, "There are something wrong when getSkuSetDataAsync", throwable);
                            }

                        })
                );
            } else {
                // Cancels any load still running for the item this recycled holder showed before,
                // then binds the new one.
                holder.clearDrawable();
                holder.bind(this, item);
            }
        }
    }

    private void refreshItem(int index) {
        notifyItemChanged(index);

    }


    // -----------------------------------------------------------------------------------------
    // HairDyeSkuSetItem/ViewHolder/ViewType
    // -----------------------------------------------------------------------------------------

    static class HairDyeViewHolder extends SkuSetAdapter.SkuSetViewHolder {
        HairDyeViewHolder(View itemView) {
            super(itemView);

            // Display rotation 1 turns the row 90 degrees and 3 turns it 270. Any other value
            // resets it to 0, so a reused view keeps no stale angle.
            if (1 == EditingSessionAdapter.getDisplayRotation()) {
                itemView.setRotation(90);
            } else if (3 == EditingSessionAdapter.getDisplayRotation()) {
                itemView.setRotation(270);
            } else {
                itemView.setRotation(0);
            }
        }

        /**
         * Both base methods do nothing; PlaceholderViewHolder uses them unchanged.
         */
        void bind(HairDyeSkuSetAdapter adapter, HairDyeSkuSetItem item) {
        }

        void clearDrawable() {
        }

        static final class PlaceholderViewHolder extends HairDyeViewHolder {
            PlaceholderViewHolder(View itemView) {
                super(itemView);
            }
        }

        static final class HairDyeDrawableViewHolder extends HairDyeViewHolder {

            /**
             * Static, so one pool serves every holder and adapter; loadDrawable subscribes on it.
             */
            private static final Scheduler drawableExecutorScheduler = Schedulers.from(createDrawableExecutor());

            private final View twoColorView = findView(R.id.twoColorView);
            private final View colorPickerAdjustMarker = findView(R.id.colorPickerAdjustMarker);

            HairDyeDrawableViewHolder(View itemView) {
                super(itemView);
            }

            private static Executor createDrawableExecutor() {
                // For example, 4 cores give 7 threads as both the core and the maximum size, so
                // extra tasks wait in the unbounded queue. allowCoreThreadTimeOut lets idle
                // threads end after 10 seconds.
                int maxThreadNumber = Runtime.getRuntime().availableProcessors() * 2 - 1;
                ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreadNumber, maxThreadNumber,
                        10, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        new NamedThreadFactory() {
                            @Override protected String nextName() {
                                return "HairDyeSkuSetDrawableExecutor#";
                            }
                        });
                executor.allowCoreThreadTimeOut(true);
                return executor;
            }

            public void setMarkerVisible(boolean visible) {
                // Layouts without the marker view are tolerated.
                if (colorPickerAdjustMarker != null) {
                    colorPickerAdjustMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            void clearDrawable() {
                // Reads the disposable that prepareDrawable stored. Disposing it reaches
                // loadDrawable's doFinally, which cancels the FutureTask.
                Object task = twoColorView.getTag(R.id.HairDyeSkuSetDrawableTask);
                twoColorView.setTag(null);
                if (task != null) {
                    Disposable disposable = (Disposable) task;
                    disposable.dispose();
                }
                // Clears the old drawable so a reused view does not show another set's colors
                // while the new one loads.
                twoColorView.setBackground(null);
            }

            void prepareDrawable(final HairDyeSkuSetAdapter adapter, HairDyeSkuSetItem item) {
                Log.d(TAG, "updateItem, To prepare HairDyeSkuSetDrawable");
                // A one-slot array lets the doFinally callback reach the disposable, which exists
                // only after subscribe returns.
                final Disposable[] self = new Disposable[1];
                Disposable disposable = HairDyeSkuSetAdapter.loadDrawable(item).observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (self[0] != null) {
                            // delete removes the entry without disposing it, so a finished load
                            // does not stay in the composite.
                            adapter.disposables.delete(self[0]);
                        }
                    }
                }).subscribe(new Consumer<TwoColorDrawable>() {
                    @Override
                    public void accept(TwoColorDrawable drawable) throws Exception {
                        // Runs on the main thread because of observeOn, so touching the view is
                        // allowed.
                        twoColorView.setBackground(drawable);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "Prepare drawable failed", throwable);
                    }
                });

                // Stored on the view so the next clearDrawable can stop it, and also added to the
                // adapter's composite, which drops the one it replaces.
                Object previousTask = twoColorView.getTag(R.id.HairDyeSkuSetDrawableTask);
                if (previousTask != null) {
                    // delete only unregisters the previous task; it is not disposed here.
                    adapter.disposables.delete((Disposable) previousTask);
                }
                twoColorView.setTag(R.id.HairDyeSkuSetDrawableTask, disposable);
                self[0] = disposable;
                adapter.disposables.add(disposable);
            }

            @Override
            void bind(HairDyeSkuSetAdapter adapter, HairDyeSkuSetItem item) {

                final List<YMKPrimitiveData.ColorData> colors = item.getColors();

                // Without two stored colors the bitmaps cannot be looked up, so the loader is run.
                if (CollectionUtils.isEmpty(colors) || colors.size() < 2) {
                    prepareDrawable(adapter, item);
                } else {
                    Bitmap upperBitmap = bitmapCache.getIfNotRecycled(HairDyeCache.findThumb(colors.get(0).getPaletteGuid(), colors.get(0).getColorGuid()));
                    Bitmap lowerBitmap = bitmapCache.getIfNotRecycled(HairDyeCache.findThumb(colors.get(1).getPaletteGuid(), colors.get(1).getColorGuid()));

                    if (upperBitmap != null && lowerBitmap != null) {
                        Log.d(TAG, "updateItem, hit cache");
                        TwoColorDrawable drawable = new TwoColorDrawable(upperBitmap, lowerBitmap);
                        twoColorView.setBackground(drawable);
                    } else {
                        prepareDrawable(adapter, item);
                    }
                    // The marker shows only when ColorCache holds this set's key. It is updated
                    // only on this branch, not on the load path above.
                    setMarkerVisible(ColorCache.getInstance().containsSkuSet(item.getSkuKey()));
                }
            }

            /**
             * Builds a row's drawable from its primary pattern. It parses the color-reference
             * JSON, resolves the first two references to palette colors and stores them on the
             * item, then decodes both thumbnails into the shared cache. It returns absent when any
             * input is missing.
             */
            static final class HairDyeDrawableLoader implements Callable<Optional<TwoColorDrawable>> {

                private final HairDyeSkuSetItem item;

                HairDyeDrawableLoader(HairDyeSkuSetItem item) {
                    this.item = item;
                }

                @Override
                public Optional<TwoColorDrawable> call() throws Exception {
                    final List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();

                    final SkuSetSupportedPattern skuSetSupportedPattern = item.getSkuSetData().getPrimaryPattern();

                    if (skuSetSupportedPattern == null) {
                        Log.d(TAG, "getFirstSkuSetSupportedPattern returns null!! return absent");
                        return Optional.absent();
                    }

                    Log.d(TAG, "skuSetSupportedPattern.getMetadataMap(): " + skuSetSupportedPattern.getMetadataMap());

                    final String metadataValue = skuSetSupportedPattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);

                    TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>> typeToken = new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
                    };

                    // Gson returns null for a null string; missing or empty references both end in
                    // absent below.
                    List<SkuSetSupportedPattern.ColorReference> colorReferences = GsonBaseResponse.GSON.fromJson(metadataValue, typeToken.getType());

                    Log.d(TAG, "colorReferences: " + colorReferences);

                    if (CollectionUtils.isEmpty(colorReferences)) {
                        Log.d(TAG, "colorReferences is null or empty!! return absent");
                        return Optional.absent();
                    }

                    // Each check throws once cancel(true) has interrupted this thread, so the work
                    // stops between steps.
                    checkInterrupted();

                    {
                        // upper color
                        List<YMKPrimitiveData.ColorData> upperColors = PanelDataCenter.getPaletteColors(PanelDataCenter.getPalette(colorReferences.get(0).paletteGuid));
                        YMKPrimitiveData.ColorData upperColor;
                        try {
                            // An out-of-range index falls back to the palette's first color. For
                            // example, index 5 in a 3-color palette uses color 0, while an empty
                            // palette throws again.
                            upperColor = upperColors.get(colorReferences.get(0).paletteColorIndex);
                        } catch (IndexOutOfBoundsException e) {
                            Log.wtf(TAG, "Error when get upper color from colors, paletteColorIndex: " + colorReferences.get(0).paletteColorIndex + ", colors.size(): " + upperColors.size(), e);
                            upperColor = upperColors.get(0);
                        }
                        colors.add(upperColor);
                    }

                    checkInterrupted();

                    {
                        // lower color
                        List<YMKPrimitiveData.ColorData> lowerColors = PanelDataCenter.getPaletteColors(PanelDataCenter.getPalette(colorReferences.get(1).paletteGuid));
                        YMKPrimitiveData.ColorData lowerColor;
                        try {
                            // Reading the second reference needs at least two color references in
                            // the metadata.
                            lowerColor = lowerColors.get(colorReferences.get(1).paletteColorIndex);
                        } catch (IndexOutOfBoundsException e) {
                            Log.wtf(TAG, "Error when get lower color from colors, paletteColorIndex: " + colorReferences.get(1).paletteColorIndex + ", colors.size(): " + lowerColors.size(), e);
                            lowerColor = lowerColors.get(0);
                        }
                        colors.add(lowerColor);
                    }

                    checkInterrupted();

                    String colorPath1 = getUpperColorPath(colors);
                    String colorPath2 = getLowerColorPath(colors);

                    // colors always holds two entries here, so only a missing thumbnail path
                    // (given as "") leads to absent.
                    if (!colors.isEmpty() && !"".equals(colorPath1) && !"".equals(colorPath2)) {
                        // Stored before decoding, so later binds and loadBitmaps can look both
                        // thumbnails up in the cache directly.
                        item.setColors(colors);

                        Bitmap bitmap1 = bitmapCache.getIfNotRecycled(colorPath1);
                        if(bitmap1 == null) {
                            bitmap1 = BitmapFactory.decodeFile(colorPath1);
                            bitmapCache.put(colorPath1, bitmap1);
                        }

                        checkInterrupted();

                        Bitmap bitmap2 = bitmapCache.getIfNotRecycled(colorPath2);
                        if(bitmap2 == null) {
                            bitmap2 = BitmapFactory.decodeFile(colorPath2);
                            bitmapCache.put(colorPath2, bitmap2);
                        }

                        checkInterrupted();

                        return Optional.of(new TwoColorDrawable(bitmap1, bitmap2));
                    } else {
                        Log.d(TAG, "No color can be used.");
                        return Optional.absent();
                    }
                }

                private static void checkInterrupted() throws InterruptedException {
                    // isInterrupted does not clear the flag, so later checks still see it.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Task might be canceled.");
                    }
                }
            }
        }
    }

    public static class HairDyeSkuSetItem extends SkuSetAdapter.SkuSetItem {

        /**
         * Shared sentinel compared by identity: getItemViewType maps it to the placeholder type
         * and buildSkuSetStream puts it at position 0.
         */
        public static final HairDyeSkuSetItem EMPTY = new HairDyeSkuSetItem();

        /**
         * Synchronized because the loader writes it on a pool thread while binding reads it on the
         * main thread.
         */
        private final List<YMKPrimitiveData.ColorData> colors = Collections.synchronizedList(new ArrayList<YMKPrimitiveData.ColorData>());

        public HairDyeSkuSetItem() {
        }

        public HairDyeSkuSetItem(SkuSetUnit.SkuSetData input) {
            super(input);
        }

        List<YMKPrimitiveData.ColorData> getColors() {
            // A read-only copy taken under the list's lock.
            synchronized (colors) {
                return Collections.unmodifiableList(new ArrayList<YMKPrimitiveData.ColorData>(colors));
            }
        }

        void setColors(List<YMKPrimitiveData.ColorData> colors) {
            synchronized (this.colors) {
                // clear and addAll run under one lock, so getColors never sees a half-replaced
                // list.
                this.colors.clear();
                this.colors.addAll(colors);
            }
        }
    }

    /**
     * Each subclass inflates its layout and wraps it in its holder type. The view is not attached
     * to the parent, as RecyclerView requires.
     */
    public static abstract class HairDyeViewTypeFactory implements SelectableAdapter.ViewHolderFactory<HairDyeViewHolder> {

        final int layoutResId;

        public HairDyeViewTypeFactory(int layoutResId) {
            this.layoutResId = layoutResId;
        }

        public static final class PlaceholderItemFactory extends HairDyeViewTypeFactory {

            public PlaceholderItemFactory(int layoutResId) {
                super(layoutResId);
            }

            @Override
            public HairDyeViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new HairDyeViewHolder.PlaceholderViewHolder(inflater.inflate(layoutResId, parent, false));
            }
        }

        public static final class DrawableItemFactory extends HairDyeViewTypeFactory {

            public DrawableItemFactory(int layoutResId) {
                super(layoutResId);
            }

            @Override
            public HairDyeViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new HairDyeViewHolder.HairDyeDrawableViewHolder(inflater.inflate(layoutResId, parent, false));
            }
        }
    }
}
