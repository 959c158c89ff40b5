/*
 * Loads a skincare brand catalog from the network once per instance, caches each brand with its
 * products, and answers main-thread queries that match products to an age and four skin scores.
 * observeLoad starts the chain: a notifications request, then the brand catalog, then one branch
 * per brand that zips the brand detail with its paged product lists and waits for the brand image.
 * Each finished brand is stored in BrandCache on the main thread and pushed to loadSubject. The
 * query methods read only that cache, so they return nothing for a brand until its bundle has
 * arrived. A static map lets other screens find a registered center by key without keeping it
 * alive.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit;

import android.util.Pair;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.pf.common.concurrent.ThreadAsserts;
import com.pf.common.utility.ChunkIterator;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.IterableConcat;
import com.pf.common.utility.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandCatalogResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandCatalogResponse.BrandItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandCatalogResponse.ProductRef;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse.ProductEntry;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.SkincareListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.Product.Range;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.Product.Type;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public final class SkinCareBrandCenter {
    private static final String MODULE = "SkinCareBrandCenter";

    /**
     * Holds weak references, so an entry does not keep its center alive. Entries are never
     * removed, and a collected center just makes find return absent. It is a plain HashMap, which
     * is why both accessors assert the main thread.
     */
    private static final Map<String, WeakReference<SkinCareBrandCenter>> instances =
            new HashMap<>();

    private final BrandCache cache = new BrandCache();

    /**
     * Moves INIT to LOADING on the first observeLoad, then to LOADED on completion or error. It
     * never returns to INIT, so a failed load is not retried by this instance.
     */
    private State state = State.INIT;

    private Disposable loadDisposable = Disposables.empty();

    /**
     * Serialized PublishSubject shared by all observers of one load. A subscriber gets only the
     * bundles emitted after it subscribes. Once the load has finished, a new subscriber gets only
     * the terminal completion or error.
     */
    private final Subject<Object> loadSubject = PublishSubject.create().toSerialized();

    /**
     * Registering a second center under the same key replaces the first.
     */
    public static void register(
            final String key, final SkinCareBrandCenter center) {

        ThreadAsserts.assertMainThread();

        instances.put(
                Objects.requireNonNull(key),
                new WeakReference<>(Objects.requireNonNull(center)));
    }

    public static Optional<SkinCareBrandCenter> find(final String key) {
        ThreadAsserts.assertMainThread();

        final WeakReference<SkinCareBrandCenter> ref =
                instances.get(Objects.requireNonNull(key));
        final SkinCareBrandCenter center =
                ref != null ? ref.get() : null;

        return center != null
                ? Optional.of(center)
                : Optional.absent();
    }

    public Observable<Object> observeLoad() {
        ThreadAsserts.assertMainThread();

        // Only the first call builds and subscribes the network chain. Later calls just hand out
        // the same subject, so the load runs once however many observers there are.
        if (state == State.INIT) {
            state = State.LOADING;

            // Results are moved to the main thread because onData writes BrandCache, which the
            // main-thread query methods read without locking.
            loadDisposable = createLoadChain()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onData,
                            this::onError,
                            this::onComplete);
        }

        return loadSubject.hide();
    }

    private void onData(final BrandBundle bundle) throws Exception {
        cache.store(bundle);
        loadSubject.onNext(bundle);
    }

    private void onError(final Throwable e) throws Exception {
        state = State.LOADED;
        Log.e(MODULE, "load", e);
        loadSubject.onError(e);
    }

    private void onComplete() throws Exception {
        state = State.LOADED;
        loadSubject.onComplete();
    }

    /**
     * Failures inside one brand's branch become BrandBundle.EMPTY and are filtered out, so one
     * broken brand does not end the load. An error in the notifications request, in the catalog
     * request or in toPairs still reaches onError and ends the whole load.
     */
    private static Observable<BrandBundle> createLoadChain() {
        return new MakeupApi.FetchNotifications()
                .toObservable()
                .flatMap(SkinCareBrandCenter::requestBrands)
                .flattenAsObservable(SkinCareBrandCenter::toPairs)
                .flatMap(SkinCareBrandCenter::fetchProducts)
                .filter(SkinCareBrandCenter::isValid);
    }

    /**
     * The notifications response is discarded. It only has to succeed before the brand catalog is
     * requested.
     */
    private static SingleSource<BrandCatalogResponse> requestBrands(final SkincareListResponse ignore)
            throws Exception {

        return new MakeupApi.FetchStateItems().toObservable();
    }

    /**
     * flatMap subscribes to every brand's branch, so bundles may complete in any order. BrandCache
     * re-sorts by the shared ordering for that reason. The onErrorReturn covers the detail
     * request, the product pages, buildBundle and the image download for this brand alone.
     */
    private static ObservableSource<BrandBundle> fetchProducts(final Pair<Ordering<SkinCareBrand>, BrandItem> pair)
            throws Exception {

        final BrandItem brandRef = pair.second;

        return new MakeupApi.FetchItemIdsByCollection(Collections.singleton(brandRef))
                .toObservable()
                .zipWith(
                        fetchProductPages(brandRef),
                        (brandItem, productEntries) ->
                                buildBundle(pair, brandRef, brandItem, productEntries))
                .flatMap(SkinCareBrandCenter::downloadImage)
                .onErrorReturn(SkinCareBrandCenter::fallbackOnError)
                .toObservable();
    }

    private static BrandBundle buildBundle(
            final Pair<Ordering<SkinCareBrand>, BrandItem> pair,
            final BrandItem brandRef,
            final BrandListResponse brandItem,
            final List<ProductEntry> productEntries)
            throws Exception {

        // Uses only the first brand in the detail response. An empty response throws here, and
        // fallbackOnError then turns this brand into EMPTY.
        return new BrandBundle(
                pair.first,
                brandRef,
                brandItem.getBrands().get(0),
                productEntries);
    }

    // Waits until the brand image is in Glide's cache before passing the bundle on.
    private static SingleSource<BrandBundle> downloadImage(final BrandBundle bundle)
            throws Exception {

        // Single.fromFuture waits on the Glide future on the subscribing thread. A failed download
        // errors this Single, so the brand is dropped rather than cached without its image.
        return Single.fromFuture(
                Glide.with(Globals.getInstance())
                        .download(bundle.detail.getPayload().getBrandImage())
                        .submit())
                .map(face -> bundle);
    }

    /**
     * Returns the shared sentinel so the branch completes normally. isValid then removes it by
     * identity.
     */
    private static BrandBundle fallbackOnError(final Throwable e) throws Exception {
        Log.e(MODULE, "Download brand or products failed.", e);
        return BrandBundle.EMPTY;
    }

    private static boolean isValid(final BrandBundle bundle) throws Exception {
        return bundle != BrandBundle.EMPTY;
    }

    /**
     * Moves the default brands to the front and keeps the relative order of both groups. For
     * example, catalog [A, B(default), C, D(default)] gives B, D, A, C. Every pair carries the
     * same ordering, built from the original catalog order.
     */
    private static Iterable<Pair<Ordering<SkinCareBrand>, BrandItem>> toPairs(
            final BrandCatalogResponse response) {

        final List<BrandItem> brands = response.getBrands();
        final Ordering<SkinCareBrand> ordering = explicitOrdering(brands);

        // Works on a copy so that removing the defaults does not modify the response's own list.
        final Iterable<BrandItem> orderedBrands = new ArrayList<>(brands);
        final Collection<Pair<Ordering<SkinCareBrand>, BrandItem>> pairs =
                new ArrayList<>();

        final Iterator<BrandItem> iterator = orderedBrands.iterator();

        // Default brands are emitted first.
        while (iterator.hasNext()) {
            final BrandItem brandRef = iterator.next();

            if (brandRef.isDefault()) {
                pairs.add(new Pair<>(ordering, brandRef));
                iterator.remove();
            }
        }

        for (final BrandItem brandRef : orderedBrands) {
            pairs.add(new Pair<>(ordering, brandRef));
        }

        return pairs;
    }

    /**
     * The ordering ranks brands by the position of their brand ID in the catalog. Guava's
     * Ordering.explicit rejects duplicate IDs, and it cannot compare an ID missing from the
     * catalog, so either case fails the load.
     */
    private static Ordering<SkinCareBrand> explicitOrdering(final Iterable<BrandItem> brands) {
        return Ordering.explicit(
                FluentIterable.from(brands)
                        .transform(SkinCareBrandCenter::keyOfEntry)
                        .toList())
                .onResultOf(SkinCareBrandCenter::keyOfBrand);
    }

    private static String keyOfEntry(final BrandItem entry) {
        return Objects.requireNonNull(entry).getBrandId();
    }

    private static String keyOfBrand(final SkinCareBrand brand) {
        return Objects.requireNonNull(brand).getBrandId();
    }

    /**
     * Splits the brand's product refs into pages of at most 30, using the bounds ChunkIterator
     * gives. Each page becomes its own request. flatMap merges the page responses as they
     * complete, so entries from different pages may arrive out of page order before toList gathers
     * them into one list.
     */
    private static SingleSource<List<ProductEntry>> fetchProductPages(final BrandItem brandRef) {
        final List<ProductRef> allProducts = brandRef.getProducts();
        final Collection<List<ProductRef>> chunks = new ArrayList<>();
        final int pageSize = 30;

        final Iterator<ChunkIterator.Chunk> chunkIterator = new ChunkIterator(allProducts.size(), pageSize);

        while (chunkIterator.hasNext()) {
            final ChunkIterator.Chunk chunk = chunkIterator.next();
            // subList is a view of the brand's own product list rather than a copy.
            chunks.add(allProducts.subList(chunk.start, chunk.end));
        }

        return Observable.fromIterable(chunks)
                .flatMap(SkinCareBrandCenter::loadPage)
                .flatMapIterable(ProductListResponse::getProductIds)
                .toList();

    }

    private static ObservableSource<ProductListResponse> loadPage(final List<ProductRef> page) throws Exception {

        return new MakeupApi.FetchItemsByCollection(page).toObservable().toObservable();
    }

    /**
     * Keeps, in cached brand order, each brand for which getSortedProducts finds at least one
     * product. An invalid age or score therefore throws IllegalArgumentException, even when the
     * cache is empty, as long as there is at least one brand to test.
     */
    public List<SkinCareBrand> filterBrands(
            final int age,
            final int spotsScore,
            final int wrinklesScore,
            final int textureScore,
            final int darkCircleScore) {

        ThreadAsserts.assertMainThread();

        return FluentIterable
                .from(cache.getBrands())
                .filter(brand -> matchesFilter(
                        age,
                        spotsScore,
                        wrinklesScore,
                        textureScore,
                        darkCircleScore,
                        brand))
                .toList();
    }

    private boolean matchesFilter(
            final int age,
            final int spotsScore,
            final int wrinklesScore,
            final int textureScore,
            final int darkCircleScore,
            final SkinCareBrand brand) {

        return !getSortedProducts(
                Objects.requireNonNull(brand).getBrandId(),
                age,
                spotsScore,
                wrinklesScore,
                textureScore,
                darkCircleScore)
                .isEmpty();
    }

    /**
     * The only rule is non-negative. There is no upper bound.
     */
    private static int checkAge(final int age) {
        if (age < 0) {
            throw new IllegalArgumentException(
                    "age is less than zero. age=" + age);
        }

        return age;
    }

    /**
     * Inclusive range 0 to 100. The type appears only in the message.
     */
    private static int checkScore(final int score, final Type type) {
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException(
                    type.name() + " score is NOT in 0~100. score=" + score);
        }

        return score;
    }

    /**
     * Returns null for a brand whose bundle has not been stored, because BrandCache does a plain
     * map lookup.
     */
    public List<Product> getProducts(final String brandId) {
        ThreadAsserts.assertMainThread();

        return cache.getProducts(Objects.requireNonNull(brandId, "brandId can't be null"));
    }

    public List<Product> getProductsByType(final String brandId, final Type type) {
        ThreadAsserts.assertMainThread();

        final List<Product> products = getProducts(brandId);

        if (CollectionUtils.isEmpty(products)) {
            Log.d(MODULE, "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        }

        // Drops products with no range for the type and tags each kept product with that type
        // through the copy constructor.
        return FluentIterable.from(products)
                .filter(p -> hasType(type, p))
                .transform(p -> withType(type, p))
                .toList();
    }

    private static boolean hasType(final Type type, final Product product) {
        final Optional<Range> defect = Objects.requireNonNull(product).findDefect(Objects.requireNonNull(type));
        return defect.isPresent();
    }

    private static Product withType(final Type type, final Product product) {
        return new Product(Objects.requireNonNull(product), type);
    }

    /**
     * Assigns each eligible product to at most one defect type and returns them grouped by type,
     * starting with the lowest score. Scores are validated when the TypeScore objects are built,
     * so bad input throws even when the brand has no products.
     */
    public List<Product> getSortedProducts(
            final String brandId,
            final int age,
            final int spotsScore,
            final int wrinklesScore,
            final int textureScore,
            final int darkCircleScore) {

        ThreadAsserts.assertMainThread();

        checkAge(age);

        // Sorts the slots by ascending score, with ties in SPOT, WRINKLE, TEXTURE, DARK_CIRCLE
        // order. For example, spots 70, wrinkles 40, texture 40 and dark circle 90 give
        // WRINKLE(40), TEXTURE(40), SPOT(70), DARK_CIRCLE(90).
        final List<TypeScore> pairs = Ordering.from(TypeScore.BY_SCORE)
                .immutableSortedCopy(Arrays.asList(
                        new TypeScore(Type.SPOT, spotsScore),

                        new TypeScore(Type.WRINKLE, wrinklesScore),

                        new TypeScore(Type.TEXTURE, textureScore),

                        new TypeScore(Type.DARK_CIRCLE, darkCircleScore)
                ));

        final List<Product> products = getProducts(brandId);

        final ImmutableList.Builder<Product> builder = ImmutableList.builder();

        if (!CollectionUtils.isEmpty(products)) {
            // Mutable copy, so a matched product can be removed and skipped by later slots.
            final Iterable<Product> remaining = new ArrayList<>(products);

            for (final TypeScore slot : pairs) {
                final Iterator<Product> iterator = remaining.iterator();

                while (iterator.hasNext()) {
                    final Product product = iterator.next();

                    // An age-ineligible product stays in remaining but can never match any slot.
                    if (!product.isAgeEligible(age)) {
                        continue;
                    }

                    final Optional<Range> defect =
                            product.findDefect(slot.type);

                    // A product whose ranges contain the score for several types is listed once,
                    // under the first slot in sorted order. In the example above, a product
                    // matching both WRINKLE and SPOT is returned tagged WRINKLE.
                    if (defect.isPresent() &&
                            defect.get().contains(slot.score)) {

                        iterator.remove();
                        builder.add(new Product(product, slot.type));
                    }
                }
            }
        } else {
            Log.d(MODULE, "product list is empty");
        }

        return builder.build();
    }

    public List<Product> getFilteredProducts(
            final String brandId, final Type type, final int age, final int score) {

        ThreadAsserts.assertMainThread();

        checkAge(age);

        final List<Product> list = getProductsByType(brandId, type);
        // The score is checked after the lookup but before any filtering. An out-of-range score
        // therefore throws whether or not the brand has products.
        checkScore(score, type);

        if (CollectionUtils.isEmpty(list)) {
            Log.d(MODULE, "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        }

        // The products already carry the requested type from getProductsByType. Each must pass
        // both the age check and the range check for the given score.
        return FluentIterable.from(list)
                .filter(p -> matchesAge(age, p))
                .filter(p -> matchesScore(type, score, p))
                .toList();
    }

    private static boolean matchesAge(final int age, final Product product) {
        return Objects.requireNonNull(product).isAgeEligible(age);
    }

    private static boolean matchesScore(
            final Type type, final int score, final Product product) {

        final Optional<Range> defect =
                Objects.requireNonNull(product).findDefect(type);

        return defect.isPresent() && defect.get().contains(score);
    }

    public enum State {
        INIT,

        LOADING,

        LOADED
    }

    private static final class BrandBundle {
        /**
         * Identity sentinel for a failed brand. All of its fields are null, so it must never reach
         * BrandCache.store; isValid filters it first.
         */
        static final BrandBundle EMPTY = new BrandBundle(null, null, null, null);

        final Ordering<SkinCareBrand> ordering;

        /**
         * The catalog entry for the brand, which holds its default flag and product refs. Despite
         * the name, it is not a product.
         */
        final BrandItem product;

        final BrandListResponse.BrandEntry detail;

        final List<ProductEntry> products;

        private BrandBundle(
                final Ordering<SkinCareBrand> ordering, final BrandItem product,
                final BrandListResponse.BrandEntry detail, final List<ProductEntry> products) {

            this.ordering = ordering;
            this.product = product;
            this.detail = detail;
            this.products = products;
        }
    }

    /**
     * Accessed only from the main thread, through onData and the public query methods.
     */
    private static final class BrandCache {
        private List<SkinCareBrand> brands = Collections.emptyList();

        private final Map<String, ImmutableList<Product>> productsByBrand = new HashMap<>();

        void store(final BrandBundle bundle) {
            final SkinCareBrand brand = SkinCareBrand.fromResponse(bundle.detail, bundle.product);

            // Rebuilds the brand list on every store and re-sorts it into catalog order, so the
            // list stays in catalog order whatever order the bundles arrive in.
            brands = bundle.ordering.immutableSortedCopy(
                    IterableConcat.concatElement(brands, brand));

            // Products with no defect ranges are discarded, because no type query could ever match
            // them.
            final ImmutableList<Product> products = FluentIterable.from(bundle.products)
                    .transform(Product::fromResponse)
                    .filter(BrandCache::hasProducts)
                    .toList();

            // Replaces any earlier product list stored under the same brand ID.
            productsByBrand.put(brand.getBrandId(), products);
        }

        private static boolean hasProducts(final Product product) {
            return !Objects.requireNonNull(product).getDefects().isEmpty();
        }

        List<SkinCareBrand> getBrands() {
            return brands;
        }

        List<Product> getProducts(final String brandId) {
            return productsByBrand.get(brandId);
        }
    }

    private static final class TypeScore {
        private static final List<Type> typeOrder =
                ImmutableList.of(Type.SPOT, Type.WRINKLE, Type.TEXTURE, Type.DARK_CIRCLE);

        /**
         * Subtracting scores cannot overflow, because the constructor limits them to 0–100, and
         * the type indices are 0–3.
         */
        static final Comparator<TypeScore> BY_SCORE =
                TypeScore::compareSlots;

        final Type type;

        final int score;

        private TypeScore(final Type type, final int score) {
            this.type = Objects.requireNonNull(type);
            // Validation happens here, so getSortedProducts cannot build a slot with an
            // out-of-range score.
            this.score = checkScore(score, type);
        }

        private static int compareSlots(final TypeScore lhs, final TypeScore rhs) {
            final int scoreDiff = lhs.score - rhs.score;

            return scoreDiff == 0
                    ? typeOrder.indexOf(lhs.type) - typeOrder.indexOf(rhs.type)
                    : scoreDiff;
        }
    }

}
