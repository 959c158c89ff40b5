/*
 * Holds SKU set data for one beauty mode and tracks the set currently chosen. getLoader builds, at
 * most once, a cached Completable that reads the SKU sets for the mode's feature type from
 * PanelDataCenter and registers each one into three maps: by vendor for metadata and set lists,
 * and by SKU set id. The current set and the session state are read and written under a fair
 * read-write lock through callLocked. Static methods fetch SKU sets by id in batches, insert them
 * into storage and decide exclusion. SkuSetData wraps one SkuSet with cached product and pattern
 * loaders.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSet;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SkuSetProductItemInfoUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public class SkuSetUnit {
    public static final String hairSkuIconPath = SkuTemplateUtils.getImagePath("img_menu_hair_sku_l.png");

    /** A default instance of the unit. */
    @SuppressLint("StaticFieldLeak")
    public static final SkuSetUnit defaultInstance = new SkuSetUnitBuilder(null, BeautyMode.UNDEFINED).build();

    /**
     * Shared by every unit and changed only by addExcludedSkuSetIds and clearExcludedSkuSetIds;
     * isExcluded merges it with the exclusive-mode ids.
     */
    private static final Set<String> excludedSkuSetIds = new HashSet<>();

    /**
     * volatile so that the unlocked first check in getLoader sees a loader published by another
     * thread.
     */
    private volatile Completable skuSetLoader;

    /**
     * registerSkuSet keys this map by vendor, despite its name; each vendor's list holds metadata
     * from only the first set seen for that vendor.
     */
    private final Map<String, List<SkuMetadata>> metadataBySkuSetId = new ConcurrentHashMap<>();
    /**
     * Also keyed by vendor; each registered set is appended, so a vendor with three sets maps to a
     * three-element list in arrival order.
     */
    private final Map<String, List<SkuSetData>> skuSetsBySkuSetId = new ConcurrentHashMap<>();
    /**
     * Keyed by SKU set id; registering a set whose id is already present replaces the earlier
     * SkuSetData.
     */
    private final Map<String, SkuSetData> skuSetsByGuid = new ConcurrentHashMap<>();

    /**
     * state and currentSkuSet are accessed through callLocked with rwLock.
     */
    private SkuUnit2.SessionState state = SkuUnit2.SessionState.DEFAULT;
    private SkuSetData currentSkuSet = SkuSetData.EMPTY;

    private final SeriesChangeListener listener;

    private final BeautyMode beautyMode;

    /**
     * Fair mode grants the lock to waiting threads in arrival order; reentrancy lets reset take
     * the write lock again inside resetDefaults.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

    private final Lock readLock = rwLock.readLock();

    private final Lock writeLock = rwLock.writeLock();

    private final Activity activity;

    private final Object initLock = new Object();

    SkuSetUnit(SkuSetUnitBuilder builder) {
        this.beautyMode = builder.beautyMode;
        this.listener = builder.listener;
        this.activity = builder.activity;
    }

    private SkuSetData readCurrentSkuSet() throws Exception {
        return this.currentSkuSet;
    }

    public SkuSetData getCurrentSkuSet() {
        // The read lock lets concurrent readers proceed together but waits for any writer.
        return callLocked(readLock, this::readCurrentSkuSet);
    }

    public SkuSetData getSkuSetData() {
        return getCurrentSkuSet();
    }

    private SkuUnit2.SessionState storeState(SkuUnit2.SessionState state) throws Exception {
        this.state = state;
        return state;
    }

    public void setState(SkuUnit2.SessionState state) {
        callLocked(writeLock, () -> storeState(state));
    }

    /** The palette picked in the current set becomes the state's palette (and SKU). */
    public void setSelectedPalette(SkuUnit2.SkuSetPalette palette) {
        // state is read inside the write lock, so the pattern GUID copied into the new state
        // cannot be replaced by another writer between the read and the store; the SKU and palette
        // GUIDs come from the palette.
        callLocked(writeLock, () -> storeState(new SkuUnit2.SessionState(palette.getSkuGuid(), palette.getPaletteGuid(), state.getPatternGuid())));
    }

    /** The pattern picked in the current set becomes the state's pattern. */
    public void setSelection(SkuUnit2.SkuSetSelection selection) {
        // Mirror of setSelectedPalette: keeps the SKU and palette GUIDs and replaces only the
        // pattern.
        callLocked(writeLock, () -> storeState(new SkuUnit2.SessionState(state.getSkuGuid(), state.getPaletteGuid(), selection.getPatternGuid())));
    }

    private SkuSetData storeCurrentSkuSet(SkuSetData newSkuSet) throws Exception {
        this.currentSkuSet = newSkuSet;
        return newSkuSet;
    }

    public void setCurrentSkuSet(SkuSetData newSkuSet) {
        callLocked(writeLock, () -> storeCurrentSkuSet(newSkuSet));

        // Runs after the lock is released and reads currentSkuSet to refresh the debug view.
        refreshDebugInfo();
    }

    public void reset() {
        // resetDefaults takes the write lock again through setCurrentSkuSet and setState; this
        // works because ReentrantReadWriteLock lets the holding thread reacquire its write lock,
        // and holding it throughout makes both stores appear to other threads as one step.
        runLocked(writeLock, this::resetDefaults);
    }

    private void resetDefaults() {
        setCurrentSkuSet(SkuSetData.EMPTY);
        setState(SkuUnit2.SessionState.DEFAULT);
    }

    public List<SkuMetadata> getMetadata(String vendor) {
        // Returns null until the loader has registered a set for this vendor.
        return metadataBySkuSetId.get(vendor);
    }

    public List<SkuSetData> getSkuSets(String vendor) {
        return skuSetsBySkuSetId.get(vendor);
    }

    public SkuSetData getSkuSet(String skuSetId) {
        return skuSetsByGuid.get(skuSetId);
    }

    public SkuSetData findSkuSet(String skuSetId) {
        return getSkuSet(skuSetId);
    }

    public SkuSetData getSelectedSkuSet() {
        return getCurrentSkuSet();
    }

    public void setSelectedSkuSet(SkuSetData skuSet) {
        setCurrentSkuSet(skuSet);
    }

    /** The id of the set's sku set. */
    public static String getSkuSetGuid(SkuSetData skuSetData) {
        return skuSetData.getSkuSet().getSkuSetId();
    }

    /** The GUID of the metadata that stands for the set (see buildMetadata). */
    public static String getSkuGuid(SkuSetData skuSetData) {
        return toMetadata(skuSetData).getSkuGuid();
    }

    private void refreshDebugInfo() {
        // Only acts when the test config asks for SKU debug info and the activity is still alive.
        if (!TestConfigHelper.getInstance().isShowSkuDebugInfo() || !HangupFilters.isActivityAlive(activity)) {
            return;
        }

        TextView debugInfoView = activity.findViewById(R.id.sku_debug_info_text);

        // A missing debug view, or no chosen set (the EMPTY instance, compared by identity),
        // leaves the view untouched.
        if (null == debugInfoView || SkuSetData.EMPTY == currentSkuSet) {
            return;
        }

        // The products Single is cached inside SkuSetData, so this replays the loaded list; the
        // text is set on the main thread because Android views must be changed there.
        currentSkuSet.getProductsSource()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxConsumers.of(products -> updateDebugText(debugInfoView, products)));
    }

    private void updateDebugText(TextView debugInfoView, Collection<SkuSetItem> products) throws Exception {
        debugInfoView.setVisibility(View.VISIBLE);
        // Example: set S with one product of GUID A and item GUID B gives "sku set id: S", then
        // "sku guid: A, sku item guid: B", each on its own line.
        StringBuilder sb = new StringBuilder("sku set id: " + currentSkuSet.getSkuSet().getSkuSetId() + "\n");
        for (SkuSetItem product : products) {
            sb.append("sku guid: ");
            sb.append(product.getSkuGuid());
            sb.append(", ");
            sb.append("sku item guid: ");
            sb.append(product.getItemGuid());
            sb.append("\n");
        }
        debugInfoView.setText(sb.toString());
    }

    public static SkuMetadata toMetadata(SkuSetData skuSetData) {
        return buildMetadata(skuSetData.getSkuSet());
    }

    public static SkuMetadata buildMetadata(SkuSet skuSet) {
        // Copies only the type, last-modified time and vendor from the set; the builder argument
        // is the same constant for every set.
        return new SkuMetadata.Builder("SKU_SET_SKU_ID")
                .setType(skuSet.getType())
                .setLastModified(skuSet.getLastModified())
                .setVendor(skuSet.getVendor())
                .build();
    }

    private Completable buildLoader() {
        final String featureName = beautyMode.getFeatureType().toString();
        // flatMapIterable with identity splits each emitted collection into single SkuSets. Each
        // one is registered and the results are dropped. cache makes the work run once, on the
        // first subscription, and replays its completion or error to later subscribers. Nothing is
        // read until someone subscribes.
        return PanelDataCenter.skuSetSync.observeSkuSets(featureName)
                .flatMapIterable(Functions.identity())
                .map(this::registerSkuSet)
                .ignoreElements()
                .cache();
    }

    private Boolean registerSkuSet(SkuSet skuSet) throws Exception {
        String vendor = skuSet.getVendor();
        // Metadata is created only for the first set of a vendor; later sets from that vendor add
        // none.
        List<SkuMetadata> metadata = metadataBySkuSetId.get(vendor);
        if (null == metadata) {
            metadata = Lists.newArrayList(buildMetadata(skuSet));
            metadataBySkuSetId.put(vendor, metadata);
        }

        SkuSetData data = new SkuSetData(skuSet);
        skuSetsByGuid.put(skuSet.getSkuSetId(), data);
        List<SkuSetData> skuSetDataList = skuSetsBySkuSetId.get(vendor);
        if (null != skuSetDataList) {
            skuSetDataList.add(data);
            skuSetsBySkuSetId.put(vendor, skuSetDataList);
        } else {
            skuSetsBySkuSetId.put(vendor, Lists.newArrayList(data));
        }
        // The Boolean only satisfies map; the loader ignores it.
        return true;
    }

    public Completable load() {
        return getLoader();
    }

    public Completable getLoader() {
        // Double-checked locking: the outer check skips the monitor once the loader exists, and
        // the inner check stops two threads that both saw null from building two loaders.
        if (null == skuSetLoader) {
            synchronized (initLock) {
                if (null == skuSetLoader) {
                    this.skuSetLoader = buildLoader();
                    return skuSetLoader;
                }
            }
        }

        return skuSetLoader;
    }

    protected void notifySeriesChange(SkuMetadata metadata, boolean isBySystem) {
        // listener is never null, because the builder starts with NO_OP and setListener turns null
        // into NO_OP.
        listener.onSeriesChange(this, metadata, isBySystem);
    }

    public static List<YMKPrimitiveData.ColorData> toColorDataList(SkuSetSupportedPattern skuSetSupportedPattern) {
        return getColorsForPattern(skuSetSupportedPattern);
    }

    public static List<YMKPrimitiveData.ColorData> getColorsForPattern(SkuSetSupportedPattern skuSetSupportedPattern) {
        // A null pattern, or metadata whose COLOR_REFERENCES entry parses to null or to an empty
        // list, yields an empty list.
        if (null == skuSetSupportedPattern) {
            return Collections.emptyList();
        }

        final String colorData = skuSetSupportedPattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
        List<SkuSetSupportedPattern.ColorReference> colorReferenceList = GsonBaseResponse.GSON.fromJson(colorData, new com.google.gson.reflect.TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {}.getType());
        if (CollectionUtils.isEmpty(colorReferenceList)) {
            return Collections.emptyList();
        }

        // iterate over each color
        List<YMKPrimitiveData.ColorData> allColors = new ArrayList<>();
        for (SkuSetSupportedPattern.ColorReference color: colorReferenceList) {
            // Each reference's colors take that reference's color and shine intensity. Example:
            // references to palettes of 3 and 2 colors give 5 entries, and the first 3 carry the
            // first reference's intensities.
            List<YMKPrimitiveData.ColorData> cds = PanelDataCenter.getPaletteColors(PanelDataCenter.getPalette(color.paletteGuid));

            for (YMKPrimitiveData.ColorData c: cds) {
                c.setColorIntensity(color.colorIntensity);
                c.setShineIntensity(color.shineIntensity);
            }

            allColors.addAll(cds);
        }

        return allColors;
    }

    private static void runLocked(Lock lock, Runnable command) {
        // Wraps the Runnable so that commands with no result use the same lock handling.
        callLocked(lock, () -> runAsCallable(command));
    }

    private static Void runAsCallable(Runnable command) throws Exception {
        command.run();
        return null;
    }

    private static <T> T callLocked(Lock lock, Callable<T> command) {
        // Any Throwable from the command is rethrown through Exceptions.propagate, so callers need
        // no checked-exception handling; finally releases the lock on both paths.
        try {
            lock.lock();
            return command.call();
        } catch (Throwable t) {
            throw Exceptions.propagate(t);
        } finally {
            lock.unlock();
        }
    }

    @FunctionalInterface
    public interface SeriesChangeListener {
        void onSeriesChange(SkuSetUnit unit, SkuMetadata metadata, boolean isBySystem);

        /**
         * The builder uses this as its default, so notifySeriesChange needs no null check.
         */
        SeriesChangeListener NO_OP = SeriesChangeListener::ignoreChange;

        static void ignoreChange(SkuSetUnit unit, SkuMetadata metadata, boolean isBySystem) {}
    }

    public static Completable loadSkuSetsForSelectedIds() {
        // The brand-setting ids are read here only for logging; the ids actually fetched are
        // chosen at subscription time.
        List<String> testSkuSetIds = ConsultationModeUnit.getBrandSetting().getSkuSetIds();

        for(String skuSetId : testSkuSetIds){
            Log.d("SkuSetUnit","SkuSetID: " + skuSetId);
        }

        // Example: 65 ids are split into chunks of 30, 30 and 5. concatMapSingle sends the three
        // requests one after another, in chunk order. The payloads of all responses are flattened
        // into one list, and insertSkuSets runs once with that list. With no ids, no request is
        // sent and an empty list is inserted.
        return Observable.just(QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled())
                .flatMap(SkuSetUnit::selectSkuSetSource)
                .map(SkuSetUnit::partitionIds)
                .flatMapIterable(Functions.identity())
                .concatMapSingle(SkuSetUnit::fetchSkuSetsByIds)
                .flatMapIterable(SkuSetListResponse::getPayloads)
                .toList()
                .flatMapCompletable(SkuSetUnit::loadSkuSets);
    }

    private static ObservableSource<List<String>> selectSkuSetSource(Boolean usedInQuickLauchMode) throws Exception {
        // In quick launch mode the ids come from the brand setting; otherwise they come from the
        // account info request.
        return usedInQuickLauchMode ? getSkuSetIdsFromBrandSetting() :
                getSkuSetIdsFromServer();
    }

    private static List<List<String>> partitionIds(List<String> skuSetIdsInBrandSetting) throws Exception {
        // Lists.partition returns consecutive views of at most 30 ids, and the last one may be
        // shorter.
        return Lists.partition(skuSetIdsInBrandSetting, 30);
    }

    private static SingleSource<SkuSetListResponse> fetchSkuSetsByIds(List<String> skuSetIds) throws Exception {
        return new MakeupApi.FetchSkuSets(skuSetIds).toObservable();
    }

    private static CompletableSource loadSkuSets(List<SkuSetListResponse.SkuSet2> skuSetList) throws Exception {
        for (SkuSetListResponse.SkuSet2 skuSet : skuSetList) {
            Log.d("SkuSetUnit", "getSkuSetList, skuSetId: " + skuSet.skuSetId);
        }
        return PanelDataCenter.skuSetSync.insertSkuSets(skuSetList);
    }

    private static Observable<List<String>> getSkuSetIdsFromBrandSetting() {
        Log.d("SkuSetUnit", "getSkuSetIDListFromBrandSetting");

        // fromCallable defers reading the brand setting until subscription.
        return Observable.fromCallable(SkuSetUnit::getBrandSettingSkuSetIds);
    }

    private static List<String> getBrandSettingSkuSetIds() throws Exception {
        return ConsultationModeUnit.getBrandSetting().getSkuSetIds();
    }

    private static Observable<List<String>> getSkuSetIdsFromServer() {
        Log.d("SkuSetUnit", "getSkuSetIDListFromServer");

        return new MakeupApi.FetchAccountInfo().toObservable()
                .toObservable()
                .map(SkuSetUnit::extractSkuSetIds);
    }

    private static List<String> extractSkuSetIds(SkuSetsResponse response) throws Exception {
        List<String> skuSetIdList = new ArrayList<>();
        // Keeps the response's order, including any duplicates.
        for (SkuSetsResponse.SkuSetEntry skuSet : response.getResult()) {
            skuSetIdList.add(skuSet.skuSetId);
        }
        return skuSetIdList;
    }

    public static void addExcludedSkuSetIds(Collection<String> ids){
        excludedSkuSetIds.addAll(ids);
    }

    public static boolean isExcluded(String skuSetId){
        // A new list is built on each call, so adding the static ids never changes either source.
        // Example: with exclusive mode active for item A and {B} excluded, A and B return true and
        // C returns false.
        List<String> exclusiveSkuSetIds = SkuSetUnit.getExclusiveSkuSetIds();
        exclusiveSkuSetIds.addAll(excludedSkuSetIds);
        return exclusiveSkuSetIds.contains(skuSetId);
    }

    public static void clearExcludedSkuSetIds(){
        excludedSkuSetIds.clear();
    }

    private static List<String> getExclusiveSkuSetIds() {
        List<String> exclusiveIds = new ArrayList<>();

        if (ExclusiveModeUnit.isActive()) {
            exclusiveIds.addAll(ExclusiveModeUnit.getItemGuids(ExclusiveModeUnit.ItemType.SKU_SET));
        }

        return exclusiveIds;
    }

    public static boolean shouldShowNonDeletedSkuSets() {
        Log.d("SkuSetUnit", "check is need to show NonDeletedSkuSet ExclusiveModeUnit enable " + ExclusiveModeUnit.isActive() + " VideoConsultationUtility enable " + VideoConsultationUtility.isInMeeting());

        // True only when neither exclusive mode nor a video consultation meeting is active.
        return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isInMeeting();

    }

    /**
     * Adds no members; createUnit returns this type for HAIR_DYE.
     */
    public static class HairDyeSkuSetUnit extends SkuSetUnit {

        public HairDyeSkuSetUnit(SkuSetUnitBuilder builder) {
            super(builder);
        }

    }

    public static class SkuSetUnitBuilder {
        private final BeautyMode beautyMode;
        private SeriesChangeListener listener = SeriesChangeListener.NO_OP;
        private final Activity activity;

        public SkuSetUnitBuilder(Activity activity, BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
            this.activity = activity;
        }

        public SkuSetUnitBuilder setListener(SeriesChangeListener listener) {
            if (null == listener) this.listener = SeriesChangeListener.NO_OP;
            else this.listener = listener;
            return this;
        }

        public SkuSetUnit build() {
            return createUnit(beautyMode);
        }

        private SkuSetUnit createUnit(BeautyMode beautyMode) {
            switch (beautyMode) {
                case HAIR_DYE:
                    return new HairDyeSkuSetUnit(this);
                default:
                    return new SkuSetUnit(this);
            }
        }
    }

    public static class SkuSetData {
        /**
         * Code elsewhere compares against this by identity to mean no set; it wraps SkuSet.EMPTY
         * and never starts a load.
         */
        public static final SkuSetData EMPTY = new SkuSetData();

        private final SkuSet skuSet;
        /**
         * volatile because loadPatterns and the getters read these fields without the lock, while
         * the double-checked loaders write them under it.
         */
        private volatile Collection<SkuSetSupportedPattern> patterns;
        private volatile Single<Collection<SkuSetItem>> productsSource;
        /**
         * Reached only through the unmodifiable view and setProductItems, which replaces the
         * contents in place.
         */
        private final List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem> productItems = new ArrayList<>();

        private final Object lock = new Object();
        private volatile Completable patternLoader;

        private SkuSetData() {
            skuSet = SkuSet.EMPTY;
        }

        SkuSetData(SkuSet skuSet) {
            this.skuSet = skuSet;

            // Starts loading products as soon as the data object is created.
            fetchProducts();
        }

        final void fetchProducts() {
            if (skuSet == SkuSet.EMPTY) return;
            // Double-checked so that products are requested once per set; cache plus an immediate
            // subscription that ignores the result starts the query now and keeps the result for
            // getProductsSource callers.
            if (null == productsSource) {
                synchronized (lock) {
                    if (null == productsSource) {
                        productsSource = PanelDataCenter.skuSetSync.observeSkuSetItems(skuSet.getSkuSetId()).cache();

                        //Start collecting asap
                        productsSource.subscribe(RxConsumers.ignore());
                    }
                }
            }
        }

        public Completable loadPatterns() {
            // EMPTY has no set id to load patterns for.
            if (skuSet == SkuSet.EMPTY) return Completable.complete();

            // if list of patterns is empty and the process of loading has not started
            if (CollectionUtils.isEmpty(patterns) && null == patternLoader) {
                synchronized (lock) {
                    // if patternLoader is still null
                    if (null == patternLoader) {
                        // create a new one
                        patternLoader = PanelDataCenter.skuSetSync.observePatterns(skuSet.getSkuSetId())
                                .map(this::storePatterns)
                                .ignoreElement()
                                .cache();
                    }
                }
            }

            // return patternLoader, or a completed one when patterns were stored directly
            return null == patternLoader ? Completable.complete() : patternLoader;
        }

        /**
         * Uses the same lock as loader creation; the volatile write makes the list visible to
         * getPatterns.
         */
        private Collection<SkuSetSupportedPattern> storePatterns(Collection<SkuSetSupportedPattern> patterns) throws Exception {
            synchronized (lock) {
                this.patterns = patterns;
                return patterns;
            }
        }

        public SkuSet getSkuSet() {
            return skuSet;
        }

        public Single<Collection<SkuSetItem>> getProductsSource() {
            // EMPTY never sets productsSource, so it gets an empty list that is already available.
            return (null == productsSource) ? Single.just(Collections.emptyList()) : productsSource;
        }

        public Collection<SkuSetSupportedPattern> getPatterns() {
            return patterns;
        }

        public void setPatterns(Collection<SkuSetSupportedPattern> patterns){
            // Storing a non-empty list before any load makes loadPatterns skip creating a loader
            // and return a completed Completable.
            this.patterns = patterns;
        }

        public SkuSetSupportedPattern getPrimaryPattern() {
            // Null until non-empty patterns are stored; otherwise the first pattern in iteration order.
            return null == patterns ? null : Iterables.getFirst(patterns, null);
        }

        public static List<String> getPaletteGuids(SkuSetSupportedPattern pattern) {
            if (null == pattern) {
                return Collections.emptyList();
            }

            final String colorData = pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
            // Parsed the same way as in getColorsForPattern. Example: references to palettes P1,
            // P1 and P2 give [P1, P1, P2], keeping order and duplicates.
            List<SkuSetSupportedPattern.ColorReference> colorReferenceList = GsonBaseResponse.GSON.fromJson(colorData, new com.google.gson.reflect.TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {}.getType());
            if (CollectionUtils.isEmpty(colorReferenceList)) {
                return Collections.emptyList();
            }

            // iterate over each color
            List<String> allColors = new ArrayList<>();
            for (SkuSetSupportedPattern.ColorReference color: colorReferenceList) {
                allColors.add(color.paletteGuid);
            }

            return allColors;
        }

        public List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem> getProductItems() {
            // A read-only view over the internal list, so it reflects later setProductItems
            // changes.
            return Collections.unmodifiableList(productItems);
        }

        public void setProductItems(List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem> productItems) {
            // Clears and then copies, keeping the same list object.
            this.productItems.clear();
            this.productItems.addAll(productItems);
        }
    }
}
