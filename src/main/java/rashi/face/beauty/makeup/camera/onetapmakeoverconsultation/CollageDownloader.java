/*
 * Handles the current brand's collage templates. It downloads them through a listener-based
 * request bridged into Rx, reads them from the local collage source by guid or by brand, checks
 * whether they are due for an update, and counts how many would be fetched. Most entry points read
 * the brand id from ConsultationModeUnit's brand setting and return an error when it is empty.
 * CollageTemplateLoader builds a list of the brand's stored collages, filtered by the setting's
 * include or exclude guid list.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuStyle;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.collageBasicView.CollageTemplateSource;

public final class CollageDownloader {

    /**
     * The returned completable completes when the request listener reports success and errors when
     * it reports failure. The callback argument goes to the request unchanged.
     */
    public static Completable downloadCollages(final ConsultationModeUnit.DownloadCallback callback) {
        final String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.logTestMessage("Test_Log","download collage error, brand id is empty");
            return Completable.error(new RuntimeException("brand id should not be empty"));
        }

        // The subject turns the listener callback into a stream. A terminal event sent before
        // anyone subscribes still reaches later subscribers, because PublishSubject keeps its
        // terminal state.
        final PublishSubject subject = PublishSubject.create();
        ConsultationModeUnit.logTestMessage("Test_Log","start download collage page");
        // The request starts here, when downloadCollages is called, not when the returned
        // completable is subscribed.
        CollageTemplateRequest.download(SkuStyle.DEFAULT.getId(), "", brandId, new CollageDownloadCallback(subject, brandId),callback);

        // fromObservable drops the emitted brand id and keeps only the completion or the error.
        return Completable.fromObservable(subject)
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ConsultationModeUnit.logTestError("Test_Log","download collage page failed",throwable);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        ConsultationModeUnit.logTestMessage("Test_Log","download collage page finish");
                    }
                });
    }

    /**
     * Maps the guid list to the collages the local source finds for those ids. A null or empty
     * result becomes an error, so subscribers never receive an empty list.
     */
    public static Single<List<CollageTemplateSource.CollageItem>> loadCollageTemplates(final List<String> guids) {
        return Single.just(guids)
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        // The raw Function passes its argument as Object, so the cast recovers the
                        // guid list.
                        return fetchCollages((List<String>) o);
                    }

                    public List<CollageTemplateSource.CollageItem> fetchCollages(final List<String> guids) throws Exception {
                        List<CollageTemplateSource.CollageItem> collages =
                                CollageTemplateSource.getInstance().fetchCollagesByIds(guids);
                        if (CollectionUtils.isEmpty((Collection<?>) collages)) {
                            throw new RuntimeException("collages doesn't exists");
                        }

                        return collages;
                    }
                });
    }

    /**
     * Delegates to the collage source for the default style and this brand. When the brand id is
     * empty it returns an error without calling the source.
     */
    public static Completable loadBrandCollages() {
        final String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            return Completable.error(new RuntimeException("brand id should not be empty"));
        }

        return CollageTemplateSource.getInstance().fetchBrandCollages(SkuStyle.DEFAULT.getId(), brandId);
    }

    /**
     * Emits true when the brand setting's isActivationDue value exceeds the last-modified value
     * stored for the default style, an empty group and the brand. For example, 200 against 150
     * gives true, and equal values give false.
     */
    public static SingleSource<Boolean> checkCollageUpdates() {
        final long styleId = SkuStyle.DEFAULT.getId();
        final String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.logTestMessage("Test_Log","no brand id, return error in checkCollageUpdates");
            return Single.error(new RuntimeException("brand id should not be empty"));
        }

        ConsultationModeUnit.logTestMessage("Test_Log","start check for collage update");

        // The comparison runs at subscription time, so each subscriber reads the values current at
        // that moment.
        return Single.fromCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                return checkLastModified();
            }

            public Boolean checkLastModified() throws Exception {
                ConsultationModeUnit.logTestMessage("Test_Log","start check collage last modified");
                return ConsultationModeUnit.getBrandSetting().isActivationDue() >
                        CollageTemplateRequest.CollageLastModifiedDateHelper.getLastModified(
                                styleId, "", brandId
                        );
            }
        });
    }

     /**
      * Counts the collage templates to download. If the first step yields true, the request is
      * built from the setting's guid list; if false, it is built from the brand id. The count is
      * the size of the returned item collection, so three items give 3.
      */
     static Single<Integer> countCollageDownloads() {
        ConsultationModeUnit.logTestMessage("Test_Log","Start create collage download count single");
        return Single.fromCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                return checkHasCollages();
            }

            public Boolean checkHasCollages() throws Exception {
                ConsultationModeUnit.logTestMessage("Test_Log","Start check if brand has collages");
                // True only when collages are enabled in preferences and the setting lists at
                // least one collage guid.
                return QuickLaunchPreferenceHelper.QuickLaunchState.isCollageEnabled() &&
                        !CollectionUtils.isEmpty((Collection<?>) ConsultationModeUnit.getBrandSetting().getCollageGuids());
            }
        })
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return fetchCollageMetadata((Boolean) o);
                    }

                    public SingleSource<Collection<TemplateItem>> fetchCollageMetadata(final Boolean hasCollages) throws Exception {
                        // The brand id is read here again and, unlike in the other entry points,
                        // an empty id is not rejected before the request is built.
                        final String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
                        if (hasCollages) {
                            ConsultationModeUnit.logTestMessage("Test_Log","Start get collage metadata from collage id in setting");
                            return new CollageTemplateRequest.CollageGuidRequest(ConsultationModeUnit.getBrandSetting().getCollageGuids(), brandId).toSingle();
                        }

                        ConsultationModeUnit.logTestMessage("Test_Log","Start get collage metadata from brand Id");
                        return new CollageTemplateRequest.CollageBrandRequest(
                                0, SkuStyle.DEFAULT.getId(), "", brandId
                        ).toSingle();
                    }
                })
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return countCollages((Collection<TemplateItem>) o);
                    }

                    public SingleSource<Integer> countCollages(final Collection<TemplateItem> collages) throws Exception {
                        ConsultationModeUnit.logTestMessage("Test_Log","Return collage download count");
                        // An empty collection is counted as 0, not treated as an error.
                        return Single.just(collages.size());
                    }
                });
    }

    /**
     * Bridges CollageTemplateRequest's listener into the subject. The style id and group id passed
     * to onResult are not used.
     */
    private static final class CollageDownloadCallback implements CollageTemplateRequest.CollageDownloadListener {
        private final Subject<Object> subject;
        private final String brandId;

        private CollageDownloadCallback(final Subject<Object> subject, final String brandId) {
            // Both arguments are required; a null argument fails with NullPointerException at
            // construction.
            this.subject = Objects.requireNonNull(subject);
            this.brandId = Objects.requireNonNull(brandId);
        }

        @Override
        public void onResult(long styleId, final String collageGroupId,
                             CollageTemplateRequest.CollageResult result) {
            if (result.isSuccess()) {
                // On success the brand id is emitted once and the subject completes. After that
                // terminal event, the subject ignores any further results.
                subject.onNext(brandId);
                subject.onComplete();
                return;
            }

            // Any non-success result becomes a generic error that carries none of the result's
            // detail.
            subject.onError(new RuntimeException("download collage failed"));
        }

    }

    /**
     * To use it, optionally call includeGuids or excludeGuids, then call build to get a Single of
     * the brand's stored collages that pass the filter.
     */
    public static final class CollageTemplateLoader {

        /**
         * Null means every collage is kept. includeGuids and excludeGuids each overwrite this
         * field, so only the last call counts: includeGuids().excludeGuids() filters by exclusion
         * alone.
         */
        private io.reactivex.functions.Predicate<CollageTemplateSource.CollageItem> filter;

        public CollageTemplateLoader includeGuids() {
            // A null or empty include list clears the filter, so every collage is kept rather than
            // none.
            this.filter = !CollectionUtils.isEmpty((Collection<?>) ConsultationModeUnit.getBrandSetting().getIncludeGuids()) ?
                    new GuidPredicate(ConsultationModeUnit.getBrandSetting().getIncludeGuids()) : null;
            return this;
        }

        public CollageTemplateLoader excludeGuids() {
            // Keeps collages whose guid is not in the exclude list; a null or empty exclude list
            // clears the filter.
            this.filter = !CollectionUtils.isEmpty((Collection<?>) ConsultationModeUnit.getBrandSetting().getExcludeGuids()) ?
                    new io.reactivex.functions.Predicate<CollageTemplateSource.CollageItem>() {
                        private final GuidPredicate excluded =
                                new GuidPredicate(ConsultationModeUnit.getBrandSetting().getExcludeGuids());

                        @Override
                        public boolean test(CollageTemplateSource.CollageItem collage) throws Exception {
                            return !excluded.test(collage);
                        }
                    } : null;
            return this;
        }

        public Single<List<CollageTemplateSource.CollageItem>> build() {
            final CollageTemplateLoader loader = this;
            // Emits the brand id, expands it into the brand's stored collages, keeps those that
            // pass the filter and collects them into one list.
            return Observable.just(ConsultationModeUnit.getBrandSetting().getBrandId())
                    .flatMap(new Function() {
                        @Override
                        public Object apply(Object value) throws Exception {
                            return fetchCollagesForBrand((String) value);
                        }
                    })
                    .filter((io.reactivex.functions.Predicate<CollageTemplateSource.CollageItem>)
                            new io.reactivex.functions.Predicate<CollageTemplateSource.CollageItem>() {
                        @Override
                        public boolean test(CollageTemplateSource.CollageItem collage) throws Exception {
                            // The filter field is read each time an item is tested, so its value
                            // at subscription time applies, not its value when build was called.
                            return loader.matchesFilter(collage);
                        }
                    })
                    .toList();
        }

        /**
         * The brand id is not checked here. A null or empty result from the source becomes an
         * error, so build never yields an empty list from an empty source.
         */
        private static ObservableSource fetchCollagesForBrand(final String brandId) throws Exception {
            List<CollageTemplateSource.CollageItem> collages =
                    CollageTemplateSource.getInstance().getBrandCollages(Long.valueOf(SkuStyle.DEFAULT.getId()), brandId);
            if (CollectionUtils.isEmpty((Collection<?>) collages)) {
                throw new RuntimeException("collages doesn't exists");
            }

            return Observable.fromIterable(collages);
        }

        private boolean matchesFilter(final CollageTemplateSource.CollageItem collage) throws Exception {
            return filter == null || filter.test(collage);
        }
    }

    // Matches collages whose guid is contained in the given collection.
    private static final class GuidPredicate implements io.reactivex.functions.Predicate {
        /**
         * A Guava Predicates.in membership test, which checks the given collection's contains.
         */
        private final Predicate<String> guidMatcher;

        @Override
        public boolean test(Object t) throws Exception {
            return matches((CollageTemplateSource.CollageItem) t);
        }

        private GuidPredicate(Collection<String> guids) {
            this.guidMatcher = Predicates.in(guids);
        }

        public boolean matches(final CollageTemplateSource.CollageItem collage) throws Exception {
            // Matching uses only the collage's guid field.
            return guidMatcher.apply(collage.guid);
        }
    }
}
