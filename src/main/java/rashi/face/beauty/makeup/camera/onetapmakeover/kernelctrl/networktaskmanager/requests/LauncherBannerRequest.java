/*
 * Runs the launcher's banner carousel. It reads the banner-list JSON cached in PeriodicCache and
 * asks the server for a fresh list. It then downloads each banner's image into that banner's own
 * folder and shows the banners that have an image in two ViewPagers that page together and rotate
 * on their own. The static `banners` list is the shared state: loadBanners and clearExpiredCache
 * rewrite it under the class lock, BannerFragment looks banners up in it, and setupBannerPager
 * filters it into the pager's list. A banner appears only once its image file exists, so
 * refreshBanners or getDownloadCount has to run before setupBannerPager, which otherwise falls
 * back to DEFAULT_BANNER. Fresh server results go into the current cache when it is empty and into
 * a next cache otherwise, and resetBanners promotes the next cache once the current one has
 * expired or every banner has been seen.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.LiveSourceTracker;
import com.torletro.beautycircle.controller.clflurry.VideoWallLog;
import com.torletro.beautycircle.controller.livedebug.LiveBannerHelper;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.cache.BitmapCache;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.network.Download;
import com.pf.common.network.Downloads;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.utility.CameraUtils;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLauncherBannerEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkLimits;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.download.DownloadTarget;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ObjectListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.BitmapLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.LowMemoryRestriction;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ScreenInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VersionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdController;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdListener2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdParams;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.AppVersionInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraFeatures;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.WeekStarActivity;

import keep.annotation.KeepNames;
import w.IndicatorView;

public final class LauncherBannerRequest {
    /**
     * Decode options shared by every bitmap the cache creates; the static block sets inSampleSize
     * to 2, so an image decodes at half its width and height, e.g. 2160x1080 becomes 1080x540.
     */
    static final BitmapFactory.Options bitmapOptions;
    /**
     * Formats a banner's end date for the developer-mode debug label in BannerFragment; "(UTC)" is
     * a quoted literal appended to the text, while the formatter uses its own default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'(UTC)'");

    /**
     * HTML escaping is off, so JSON written back into PeriodicCache keeps characters such as < and
     * = as they are rather than as unicode escapes; this one instance both reads and writes the
     * cached banner lists.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Current banner list, shared by loading, cache clearing, BannerFragment and the pager
     * builder. It starts out holding DEFAULT_BANNER so a fragment lookup works before any load.
     * Once loadBanners or clearExpiredCache has cleared it, BannerListBuilder supplies the default
     * again whenever nothing is visible.
     */
    private static final List<Banner> banners = new LinkedList<>(Collections.singletonList(Banner.DEFAULT_BANNER));
    /**
     * Single-threaded scheduler the query flow subscribes on, so the blocking wait on the banner
     * request future happens on one dedicated named thread.
     */
    private static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(NamedThreadFactory.withName("LauncherBannerRequest")));
    /**
     * Identity sentinel meaning that no query is in flight; pendingRequest is compared with it
     * using != instead of asking isDisposed.
     */
    private static final Disposable EMPTY_DISPOSABLE = Disposables.empty();
    /**
     * Decoded-bitmap cache keyed either by an image file path or by KEY_DEFAULT_IMAGE or
     * KEY_BANNER_BACKGROUD; the static block builds it and clearLiveBanner empties it.
     */
    private static final BitmapCache<String> bitmapCache;

    /**
     * Set from the ad-unit switch in fetchBannerConfig; while true, the pager starts at the first
     * banner of its middle round instead of after the last banner shown.
     */
    private static boolean liveBannerEnabled;
    /**
     * When non-empty, sendBannerTask requests this item id instead of the configured one. A lone
     * loaded banner with the same id also short-circuits getDownloadCount and queryBanners.
     */
    private static String testBannerId;
    /**
     * Public flag; clearExpiredCache wipes the caches, shown ids and image folders while it is
     * true and then resets it to false.
     */
    public static boolean needRefresh;
    /**
     * Parsed results of the cached banner-list JSON, of which only the first BannerContent is
     * used. getDownloadCount re-parses the cache only when this is empty, so clearing it forces a
     * reload.
     */
    private static List<BannerContent> bannerItems = new ArrayList<>();
    /**
     * Written by BannerListBuilder; while true, scheduleNext cancels rotation and the pager starts
     * at the first banner of its middle round.
     */
    private static boolean adBannerShown;
    /**
     * Disposable of the running server query, or EMPTY_DISPOSABLE; queryBanners starts no new
     * query while it is set, and the flow's doFinally resets it.
     */
    private static Disposable pendingRequest = EMPTY_DISPOSABLE;

    /**
     * A null or empty id counts as unset.
     */
    private static boolean isTestBannerSet() {
        return !TextUtils.isEmpty(testBannerId);
    }

    public static void setTestBannerId(String testBannerId) {
        LauncherBannerRequest.testBannerId = testBannerId;
    }

    public static String getTestBannerId() {
        return testBannerId;
    }

    /**
     * Returns how many banners the server offers for the launcher. It returns 0 under low-memory
     * restriction outside consultation mode, when the cached JSON cannot be read, or when there is
     * no network, and 1 when the test banner is the only loaded banner. Otherwise the Single emits
     * the banner count of the server's first result. Along the way it clears an outdated cache and
     * reloads `banners` from the cached list.
     */
    public static Single<Integer> getDownloadCount() {
        ConsultationModeUnit.logTestMessage("Test_Log", "start create launcher banner download count single");
        if (!QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() && LowMemoryRestriction.isLauncherBannerRestricted()) {
            ConsultationModeUnit.logTestMessage("Test_Log", "No banner, return single with value 0");
            return Single.just(0);
        }
        ConsultationModeUnit.logTestMessage("Test_Log", "start delete cache if necessary");
        // Runs first, so a language change or needRefresh wipes the old list before it is parsed
        // below.
        clearExpiredCache();
        ConsultationModeUnit.logTestMessage("Test_Log", "finish delete cache if necessary");
        ConsultationModeUnit.logTestMessage("Test_Log", "start get launcher banner item list");
        // Consultation mode reads its own cache and queries its own ad unit, and both choices come
        // from the same mode flag.
        PeriodicCache periodicCache = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() ? PeriodicCache.CONSULTATION_BANNER : PeriodicCache.LAUNCHER_BANNER;
        BannerUtils.BannerAdUnitType adUnitType = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() ? BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
        String bannerJson = periodicCache.getString();
        try {
            // Parses only when nothing is loaded yet, so an already parsed list is reused; any
            // parse failure, including a malformed cache, yields a count of 0.
            if (CollectionUtils.isEmpty(bannerItems) && !TextUtils.isEmpty(bannerJson)) {
                bannerItems = gson.fromJson(bannerJson, ObjectListResponse.class).getResults();
            }
        } catch (Throwable e) {
            ConsultationModeUnit.logTestMessage("Test_Log", "failed get launcher banner item list, return single with value 0");
            return Single.just(0);
        }
        if (!CollectionUtils.isEmpty(bannerItems)) {
            ConsultationModeUnit.logTestMessage("Test_Log", "banner item list not empty");
            BannerContent banner = bannerItems.get(0);
            // Test shortcut: a set test id that matches the lone loaded banner returns 1 without a
            // network query.
            if (isTestBannerSet() && banners.size() == 1 && testBannerId.equals(banners.get(0).getId())) {
                ConsultationModeUnit.logTestMessage("Test_Log", "banner item list not empty, in test mode, return single with value 1");
                return Single.just(1);
            }
            ConsultationModeUnit.logTestMessage("Test_Log", "start fetch banner data");
            // Rebuilds `banners` from the first cached result; the count returned below still
            // comes from the server, not from this list.
            loadBanners(banner, null);
            ConsultationModeUnit.logTestMessage("Test_Log", "finish fetch banner data");
        }
        // The network check comes after the cached load, so cached banners are still loaded while
        // offline.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            ConsultationModeUnit.logTestMessage("Test_Log", "no network, return single with value 0");
            return Single.just(0);
        }
        ConsultationModeUnit.logTestMessage("Test_Log", "start query download count from banner id");
        // Example: if the server's first result holds 3 banner entries the Single emits 3, however
        // many of them later survive the date, type and device filters in loadBanners.
        return queryBannerDownloadCount(adUnitType);
    }

    /**
     * Wipes all banner state when the cache's language has changed while it still holds a list, or
     * when needRefresh is set; otherwise it does nothing.
     */
    private static synchronized void clearExpiredCache() {
        PeriodicCache periodicCache;
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode()) {
            periodicCache = PeriodicCache.CONSULTATION_BANNER;
        } else {
            periodicCache = PeriodicCache.LAUNCHER_BANNER;
        }
        if ((periodicCache.isLanguageChanged() && periodicCache.getJsonObject() != null) || needRefresh) {
            // The in-flight query is disposed first, so its completion cannot write into the
            // caches cleared below.
            Disposable disposable = pendingRequest;
            if (disposable != EMPTY_DISPOSABLE) {
                disposable.dispose();
                pendingRequest = EMPTY_DISPOSABLE;
            }
            needRefresh = false;
            if (!CollectionUtils.isEmpty(bannerItems)) {
                bannerItems.clear();
            }
            periodicCache.clearEntries();
            PeriodicCache.LAUNCHER_BANNER_NEXT.clearEntries();
            PreferenceHelper.clearShownBannerIds();
            // cancelDownload also deletes each banner's final and temp folders, so these banners
            // become invisible before the list is emptied.
            for (Banner b : banners) {
                b.cancelDownload();
            }
            try {
                FileUtils.deleteDirectory(new File(DownloadFolderHelper.getLauncherBannerFolder()));
            } catch (IOException ex) {
                Log.e("LauncherBannerRequest", "deleteDirectory", ex);
            }
            // An emptied list makes BannerListBuilder fall back to DEFAULT_BANNER until new
            // banners are loaded.
            banners.clear();
        }
    }

    /**
     * Returns the ids of loaded, non-default banners whose server entry, matched by id ignoring
     * case, has a different lastModified. fetchImage downloads these into their temp folder.
     * Example: an old banner "b1" with start time 100 and a server item "B1" with lastModified 200
     * yields ["b1"]. A banner no longer on the server is not listed, and a null or empty server
     * list gives an empty result.
     */
    private static List<String> collectChangedBannerIds(Iterable<Banner> oldBanners, Collection<BannerContent.Banner> bannerAdUnitItems) {
        List<String> changedBannerIds = new ArrayList<>();
        if (!CollectionUtils.isEmpty(bannerAdUnitItems)) {
            for (Banner old : oldBanners) {
                if (old.isDefault()) {
                    continue;
                }
                boolean changed = false;
                for (BannerContent.Banner banner : bannerAdUnitItems) {
                    // startTime holds the item's lastModified, so a mismatch means the server
                    // entry was modified after this banner was built.
                    if (old.getId().equalsIgnoreCase(banner.getAdUnitItemID()) && old.getStartTime() != banner.getLastModified()) {
                        changed = true;
                        break;
                    }
                }
                if (changed) {
                    changedBannerIds.add(old.getId());
                }
            }
        }
        return changedBannerIds;
    }

    /**
     * Builds the pager's banner list once, in its constructor; getBanners then stamps each entry
     * with its 1-based position for event reporting.
     */
    private static class BannerListBuilder {
        final List<Banner> banners;

        BannerListBuilder(List<Banner> banners, AdListener2 listener, boolean supportAd, boolean a2VersionEnabled) {
            this.banners = buildBannerList(banners, listener, supportAd, a2VersionEnabled);
        }


        /**
         * Example: three banners get (1,3), (2,3) and (3,3). AD_BANNER and DEFAULT_BANNER are
         * shared instances, so their stamp reflects the most recently built list.
         */
        public List<Banner> getBanners() {
            for (int i = 0; i < banners.size(); ++i) {
                Banner item = banners.get(i);
                item.setIndexAndSize(i + 1, banners.size());
            }
            return banners;
        }

        /**
         * The ad banner, when shown, comes first, followed in source order by every banner whose
         * image file exists. An empty result gets DEFAULT_BANNER, so the pager always has at least
         * one page. It also sets adBannerShown, which later stops rotation.
         */
        private static List<Banner> buildBannerList(
                Iterable<Banner> allBanners, AdListener2 listener, boolean showAd, boolean a2VersionEnabled) {
            List<Banner> ret = new LinkedList<>();

            if (showAd) {
                // Records the ad unit name adName in preferences before the ad banner is added.
                if (a2VersionEnabled) {
                    Banner.AD_BANNER.prepareAd();
                    PreferenceHelper.setLauncherAdUnitId(LauncherBannerRequest.adName);
                }
                Banner.AD_BANNER.setAdListener(listener);
                ret.add(Banner.AD_BANNER);
                adBannerShown = true;
            } else {
                adBannerShown = false;
            }

            for (Banner banner : allBanners) {
                if (banner.isVisible()) {
                    ret.add(banner);
                }
            }

            if (ret.isEmpty()) {
                Log.d("LauncherBannerRequest", "available banner is empty, use default banner");
                ret.add(Banner.DEFAULT_BANNER);
            }
            return ret;
        }
    }

    /**
     * Progress hooks for a banner refresh; NO_OP lets callers pass nothing, and refreshBanners
     * substitutes it for null.
     */
    public interface BannerCallback {
        BannerCallback NO_OP = new BannerCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onSuccess() {
            }
        };

        void onStart();

        void onError(Throwable e);

        void onSuccess();
    }

    /**
     * Told when the query flow writes a cache: true when the current cache was filled or has
     * expired, false when only the next cache was updated.
     */
    public interface CacheUpdateListener {
        CacheUpdateListener NO_OP = new CacheUpdateListener() {
            public void onCacheUpdated(boolean needRefresh) {
            }
        };

        void onCacheUpdated(boolean liveViewNeedRefresh);
    }

    /**
     * Shows one banner by id. The banner is looked up in the static `banners` list when the view
     * is created, so the page shows what the list holds at that moment, not when the fragment was
     * made.
     */
    public static class BannerFragment extends Fragment {
        private static final String TAG = "BannerFragment";

        private static final String ARG_BANNER_ID = "BannerFragment_ARG_BANNER_ID";
        private ImageView bannerImage;
        private String bannerId;

        /**
         * The id travels in the arguments bundle, so it survives the fragment being recreated by
         * its manager.
         */
        public static Fragment newInstance(String bannerId) {
            BannerFragment ret = new BannerFragment();
            Bundle args = new Bundle();
            args.putString(ARG_BANNER_ID, bannerId);
            ret.setArguments(args);
            return ret;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View bannerLayout = inflater.inflate(R.layout.fragment_launcher_banner, container, false);
            bannerImage = (ImageView)bannerLayout.findViewById(R.id.banner_image);
            if (getArguments() != null) {
                bannerId = getArguments().getString(ARG_BANNER_ID);
            }
            // A missing id falls back to the default banner's id.
            if (TextUtils.isEmpty(bannerId)) {
                bannerId = Banner.DEFAULT_BANNER.getId();
            }
            // Three cases: a banner still in the list binds itself, and an unmatched id equal to
            // "ad" (AD_BANNER's id) binds the native ad into this layout with the ad background
            // behind it. Any other id, such as a banner removed by clearExpiredCache, gets the
            // default image.
            Banner banner = findBannerById(banners, bannerId);
            if (banner != null) {
                Log.v(TAG, "[BannerFragment] onCreateView banner:" + banner.getId());
                banner.bindView(getActivity(), bannerImage, null);
            } else if (bannerId.equals("ad")) {
                Banner.AD_BANNER.bindView(getActivity(), bannerImage, bannerLayout);
                Banner.setTopBannerAdBackground(bannerImage);
            } else {
                Banner.setDefaultImage(bannerImage);
            }
            // Developer mode only: shows the id and end date, and any failure while filling the
            // labels, such as a missing debug view, is ignored.
            if (DeveloperUtils.isDeveloperMode() && banner != null) {
                ViewGroup debugView = (ViewGroup)bannerLayout.findViewById(R.id.launcher_banner_debug_area);
                try {
                    ((TextView)debugView.findViewById(R.id.launcher_banner_debug_id)).setText("id: " + bannerId);
                    ((TextView)debugView.findViewById(R.id.launcher_banner_debug_enddate)).setText("endDate: " + dateFormat.format(new Date(banner.getDuration())));
                } catch (Throwable ex) {
                    // ignore
                }
            }
            return bannerLayout;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Drops the image view's reference to the bitmap when the view goes away; the bitmap
            // itself stays in bitmapCache.
            bannerImage.setImageDrawable(null);
            Log.v(TAG, "[BannerFragment] onDestroyView banner:" + bannerId);
        }
    }

    /**
     * Banner kinds, matched by name against the server's type string with valueOf, so an unknown
     * string throws IllegalArgumentException in Banner.create and in loadBanners.
     */
    @KeepNames
    public enum Type{
        WEEK_STAR_BANNER,
        CONSULTATION_BANNER,
        EVENT_BANNER,
        FEATURE_BANNER,
        LIVE_BANNER,
        AD_BANNER,
        MODEL
    }

    /**
     * One launcher banner: its server fields, its image folder in the launcher banner download
     * area, and the state of its single image download. Subclasses change click handling,
     * fragments and reported status. The two shared instances cover the fallback page and the
     * native ad page.
     */
    public static class Banner {
        /**
         * Fallback page shown when no banner is visible. It never downloads or deletes anything,
         * is always visible and binds the bundled default image. Its rotation period is 0, so
         * scheduleNext never schedules a page turn from it.
         */
        static final Banner DEFAULT_BANNER =
                new Banner("",
                        "",
                        LauncherBannerRequest.Type.MODEL,
                        "feature_model_1") {
                    @Override
                    void cancelDownload() {

                    }

                    @Override
                    boolean isVisible() {
                        return true;
                    }

                    @Override
                    void downloadImage(DefaultFutureCallback<File> imageCallback, BannerCallback callback) {

                    }

                    @Override
                    boolean bindView(Activity activity, ImageView imageView, View layout) {
                        setDefaultImage(imageView);
                        return true;
                    }

                    @Override
                    public long getRotatePeriod() {
                        return 0;
                    }
                };

        /**
         * Native ad page, which BannerListBuilder puts first when ads are supported; it is always
         * visible, and BannerFragment binds it for the id "ad".
         */
        public static final Banner AD_BANNER =
                new Banner(LauncherBannerRequest.Type.AD_BANNER, "ad") {
                    @Override
                    boolean bindView(Activity activity, ImageView imageView, View layout) {
                        // The activity and views are held only while loadAdInto runs and are
                        // cleared right after, so this shared instance keeps no reference to the
                        // activity between binds.
                        this.activity = activity;
                        this.imageView = imageView;
                        // layout has to be the fragment's inflated layout; BannerFragment passes
                        // it in the "ad" case.
                        this.container = (ViewGroup)layout.findViewById(R.id.background_native_ad_container);
                        loadAdInto(container);
                        this.activity = null;
                        this.imageView = null;
                        this.container = null;
                        return true;
                    }

                    private Activity activity;
                    private ImageView imageView;
                    private ViewGroup container;
                    private AdListener2 adListener;
                    // Makes the follow-up ad load below happen once for this shared instance.
                    private boolean callbackRegistered;

                    @Override
                    boolean isVisible() {
                        return true;
                    }

                    @Override
                    void setAdListener(AdListener2 d1) {
                        adListener = d1;
                    }

                    private boolean attached;

                    // When the controller holds a loaded native ad, attaches it into the
                    // container's native ad image view and shows it with the listener handed over
                    // by BannerListBuilder; otherwise the default image is shown.
                    private void loadAdInto(ViewGroup parent) {
                        attached = true;

                        final AdController ad = AdController.getInstance(activity);

                        if (ad != null && ad.getNativeAd() != null && ad.getNativeAd().isLoaded()) {
                            ad.attachTo(parent, R.id.native_ad_image);
                            ad.show(adListener);
                            if (!callbackRegistered) {
                                callbackRegistered = true;
                                ad.loadAd(new AdParams.AdCallback() {
                                }, AdParams.getRewardParams(), activity);
                            }
                        } else {
                            setDefaultImage(imageView);
                        }
                    }

                    // The show event for the ad page carries an ad id read from the named ad
                    // unit's settings, taking either body or iconUrl depending on retryCount.
                    @Override
                    void reportShow() {
                        AdParams.AdSettings settings = AdController.getSettings(LauncherBannerRequest.adName);
                        String adId = settings.retryCount == 26?settings.body:settings.iconUrl;
                        new YMKLauncherBannerEvent.BannerEventBuilder(YMKLauncherBannerEvent.Operation.SHOW)
                                .setAdId(adId)
                                .setBannerId(bannerId)
                                .setBannerSequence(this)
                                .send();
                    }
                };

        /**
         * Identifies the banner in fragments, shown-id preferences and events; findBannerById
         * compares it exactly, while collectChangedBannerIds and indexOfBanner ignore case.
         */
        final String bannerId;
        private final String imageUrl;
        /**
         * Server lastModified of the item, and 0 for the built-in banners; collectChangedBannerIds
         * compares it to detect changed banners.
         */
        private final long startTime;
        private final LauncherBannerRequest.Type type;
        /**
         * Set only by the four-argument constructor, which DEFAULT_BANNER uses;
         * collectChangedBannerIds skips such banners.
         */
        private final boolean defaultBanner;
        /**
         * Final image folder; getTempDir appends "_temp" to this path for pending updates.
         */
        final String downloadDir;
        /**
         * Milliseconds between automatic page turns; a value of 0 or less schedules nothing from
         * this page.
         */
        private final long rotatePeriod;
        private final String clickUrl;
        /**
         * The item's end date as epoch milliseconds; loadBanners compares it with the current
         * time, and BannerFragment's debug label prints it as endDate.
         */
        private final long duration;

        public long getDuration() {
            return duration;
        }

        /**
         * Refuses a second download of this banner while one runs; it is set when a download
         * starts and cleared in the flow's doFinally.
         */
        private boolean downloading;
        private SettableFuture<File> downloadFuture;
        private Download downloadTask;

        String getDownloadDir() {
            return downloadDir;
        }

        /**
         * Type.valueOf throws IllegalArgumentException for a type name outside Type, and callers
         * catch it and skip the item.
         */
        private Banner(BannerContent.Banner item) {
            this.bannerId = item.getAdUnitItemID();
            this.imageUrl = item.getAdImageURL();
            this.clickUrl = item.getActionURL();
            this.downloadDir = DownloadFolderHelper.getDownloadFilePath(newBannerImageTask(bannerId));
            type = LauncherBannerRequest.Type.valueOf(item.getType());
            startTime = item.getLastModified();
            defaultBanner = false;
            rotatePeriod = item.getRotationMS();
            duration = item.getEndDate();
        }

        /**
         * Picks the class from the item's type string: LIVE_BANNER and WEEK_STAR_BANNER get their
         * own subclasses, and every other known type gets a plain Banner.
         */
        public static Banner create(BannerContent.Banner item) {
            Banner ret;
            switch (LauncherBannerRequest.Type.valueOf(item.getType())) {
                case LIVE_BANNER:
                    ret = new LiveBanner(item);
                    break;
                case WEEK_STAR_BANNER:
                    ret = new WeekStarBanner(item);
                    break;
                default:
                    ret = new Banner(item);
                    break;
            }
            return ret;
        }

        private Banner(Type type, String id) {
            this.bannerId = id;
            this.imageUrl = "";
            this.clickUrl = "";
            this.downloadDir = DownloadFolderHelper.getDownloadFilePath(newBannerImageTask(bannerId));
            this.type = type;
            startTime = 0;
            defaultBanner = false;
            rotatePeriod = 0;
            this.duration = 0;
        }

        private Banner(String imageUrl, String clickUrl, LauncherBannerRequest.Type type, String id) {
            this.bannerId = id;
            this.imageUrl = imageUrl;
            this.clickUrl = clickUrl;
            this.downloadDir = DownloadFolderHelper.getDownloadFilePath(newBannerImageTask(bannerId));
            this.type = type;
            startTime = 0;
            defaultBanner = true;
            rotatePeriod = 0;
            this.duration = 0;
        }

        public LauncherBannerRequest.Type getType() {
            return type;
        }

        public String getId() {
            return bannerId;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * Cancels the future without interrupting it, stops the network task, and then removes
         * both folders, which makes the banner invisible.
         */
        void cancelDownload() {
            if (downloadFuture != null) {
                downloadFuture.cancel(false);
            }
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            deleteCache();
        }

        /**
         * Deletes the final folder and then the temp folder; an IO failure is only logged, and if
         * the first deletion throws, the second is skipped.
         */
        final void deleteCache() {
            try {
                FileUtils.deleteDirectory(getFinalDir());
                FileUtils.deleteDirectory(getTempDir());
            } catch (IOException ex) {
                Log.e("LauncherBannerRequest", "deleteDirectory", ex);
            }
        }

        boolean isDefault() {
            return defaultBanner;
        }

        boolean isVisible() {
            return isImageCached();
        }

        /**
         * Whether the banner is visible depends on a screen-ratio file name, e.g. banner_16to9.jpg
         * on wide screens, being present in the final folder.
         */
        private boolean isImageCached() {
            File f = new File(getDownloadDir(), getBannerImageName());
            return f.exists();
        }

        /**
         * Returns true when the banner's own image file exists, even if decoding then fails and
         * the default image is set instead. Otherwise it shows the default image and returns
         * false. The click listener is set only in the first case, and it is null when there is no
         * click URL.
         */
        boolean bindView(Activity activity, ImageView imageView, View layout) {
            if (isImageCached()) {
                imageView.setOnClickListener(createClickListener(activity));
                try {
                    String path = new File(getDownloadDir(), getBannerImageName()).getPath();
                    // The file path is the cache key, so each banner image is decoded and scaled
                    // once until the cache evicts it.
                    Bitmap bitmap = bitmapCache.get(path);
                    if(bitmap.isRecycled()){
                        Log.d("FABRIC_94547_TAG", "setupImage - bitmap isRecycled");
                    }
                    imageView.setImageBitmap(bitmap);
                } catch (Throwable err) {
                    setDefaultImage(imageView);
                }
                return true;
            } else {
                setDefaultImage(imageView);
                return false;
            }
        }

        /**
         * Downloads the image into a temp download file and has the download place the result in
         * destination, which fetchImage sets to either the final or the temp folder. On success
         * the returned future completes with destination (the folder, not the file), and on error
         * with the download's error. If the temp download file cannot be created, an already
         * failed future is returned and no download starts.
         */
        private ListenableFuture<File> startDownload(DefaultFutureCallback<File> imageCallback, BannerCallback callback, File destination) {
            final SettableFuture<File> future = SettableFuture.create();
            downloadFuture = future;

            final File downloadFile = DownloadFolderHelper.createDownloadFileInSafely(DownloadFolderHelper.getTempDownloadPath(newBannerImageTask(this.bannerId)), URI.create(imageUrl));
            if (downloadFile == null) {
                return Futures.immediateFailedFuture(new IOException("Create download file failed"));
            }
            Log.d("LauncherBannerRequest", "[Banner] [DownloadTask] start download image: " + imageUrl);
            // Set before the download is wired up. fetchImage checks it to refuse a second download
            // of the same banner.
            downloading = true;
            // The chunk count follows NetworkLimits, so one banner may use several parallel
            // connections.
            downloadTask = new Downloads.RequestBuilder().setUri(URI.create(imageUrl))
                    .setFile(downloadFile)
                    .setChunkCount(NetworkLimits.getMaxConnections())
                    .setDestinationDir(destination)
                    .start(NetworkTaskManagerProvider.getInstance());

            downloadTask
                    .observe()
                    .map(filePair -> {
                        Log.d("LauncherBannerRequest", "[Banner] finish download image: " + imageUrl);
                        return destination;
                    }).observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> {
                        if (imageCallback != null) {
                            imageCallback.cleanup();
                        }
                        downloading = false;
                        downloadFuture = null;
                        downloadTask = null;
                    })
                    .subscribe(file -> {
                        downloadFuture.set(file);
                        callback.onStart();
                        if (imageCallback != null) {
                            imageCallback.onSuccess(file);
                        }
                    }, err -> {
                        downloadFuture.setException(err);
                        if (imageCallback != null) {
                            imageCallback.onFailure(err);
                        }
                    });

            return future;
        }

        /**
         * Base click handler that reports the click event; createClickListener and the subclasses
         * extend it with navigation.
         */
        private class BannerClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                reportClick();
            }
        }

        /**
         * Returns null when there is no click URL, which clears any listener on the view;
         * otherwise the listener reports the click and then opens the URL.
         */
        View.OnClickListener createClickListener(final Activity activity) {
            if (TextUtils.isEmpty(clickUrl)) {
                return null;
            } else {
                return new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        Uri uri = Uri.parse(clickUrl);
                        Intents.openUri(activity, uri, "ymk", "launcher_banner");
                    }
                };
            }
        }

        /**
         * Plain banners are shown through a BannerFragment keyed by id; LiveBanner overrides this.
         */
        Fragment createFragment() {
            return BannerFragment.newInstance(getId());
        }

        final String getClickUrl() {
            return clickUrl;
        }

        /**
         * A status is attached only when it differs from NOT_LIVE, which plain banners always
         * return; LiveBanner reports IMAGE or VIDEO.
         */
        void reportClick() {
            YMKLauncherBannerEvent.BannerEventBuilder builder = new YMKLauncherBannerEvent.BannerEventBuilder(YMKLauncherBannerEvent.Operation.CLICK)
                    .setBannerId(bannerId);
            YMKLauncherBannerEvent.BannerStatus status = getBannerStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setBannerStatus(status);
            }
            builder.setBannerSequence(this).send();
        }

        void reportShow() {
            YMKLauncherBannerEvent.BannerEventBuilder builder = new YMKLauncherBannerEvent.BannerEventBuilder(YMKLauncherBannerEvent.Operation.SHOW)
                    .setBannerId(bannerId);
            YMKLauncherBannerEvent.BannerStatus status = getBannerStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setBannerStatus(status);
            }
            builder.setBannerSequence(this).send();
        }

        /**
         * BannerListBuilder.getBanners calls this with a 1-based index, and setBannerSequence
         * reads the pair for events.
         */
        void setIndexAndSize(int i, int size) {
            indexInList = i;
            listSize = size;
        }

        public int getIndexInList() {
            return indexInList;
        }

        public int getListSize() {
            return listSize;
        }

        private int indexInList;
        private int listSize;

        /**
         * Downloads straight into the final folder, with no temp step. An existing image reports
         * success at once, and a running download or a temp file that cannot be created fails the
         * image callback. Otherwise the download starts and its outcome reaches imageCallback.
         * queryBanners uses this only to refresh a test banner.
         */
        void downloadImage(DefaultFutureCallback<File> imageCallback, BannerCallback callback) {
            if (isImageCached()) {
                if (imageCallback != null) {
                    imageCallback.onSuccess(new File(getDownloadDir(), getBannerImageName()));
                }
                return;
            }

            if (downloading) {
                if (imageCallback != null) {
                    imageCallback.onFailure(new Throwable("this banner is downloading"));
                }
                return;
            }

            final File downloadFile = DownloadFolderHelper.createTempDownloadFileSafely(URI.create(imageUrl));
            if (downloadFile == null) {
                if (imageCallback != null) {
                    imageCallback.onFailure(new Throwable("create download file failed"));
                }
                return;
            }

            // The destination is captured here and returned by the map step below, so the callback
            // receives the folder, not the downloaded file.
            final File destination = getFinalDir();
            downloading = true;
            downloadFuture = SettableFuture.create();

            downloadTask = new Downloads.RequestBuilder().setUri(URI.create(imageUrl))
                    .setFile(downloadFile)
                    .setDestinationDir(getFinalDir())
                    .setChunkCount(NetworkLimits.getMaxConnections())
                    .start(NetworkTaskManagerProvider.getInstance());

            downloadTask
                    .observe()
                    .map(filePair -> {
                        Log.d("LauncherBannerRequest", "[Banner] finish download image: " + imageUrl);
                        return destination;
                    }).observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> {
                        // onStart runs here after either success or error.
                        callback.onStart();

                        if (imageCallback != null) {
                            imageCallback.cleanup();
                        }
                        downloading = false;
                        downloadFuture = null;
                        downloadTask = null;
                    })
                    .subscribe(file -> {
                        downloadFuture.set(file);
                        if (imageCallback != null) {
                            imageCallback.onSuccess(file);
                        }
                    }, err -> {
                        downloadFuture.setException(err);
                        if (imageCallback != null) {
                            imageCallback.onFailure(err);
                        }
                    });

        }

        /**
         * Only AD_BANNER stores a listener; other banners ignore it.
         */
        void setAdListener(AdListener2 d1) {

        }

        void prepareAd() {

        }

        public long getRotatePeriod() {
            return rotatePeriod;
        }

        /**
         * Clears the click listener first, so tapping the fallback does nothing. If decoding
         * fails, the view is left empty instead of an exception escaping.
         */
        static void setDefaultImage(ImageView imageView) {
            imageView.setOnClickListener(null);
            try {
                Bitmap bitmap = bitmapCache.get(KEY_DEFAULT_IMAGE);
                if(bitmap.isRecycled()){
                    Log.d("FABRIC_94547_TAG", "setDefaultImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(bitmap);
            } catch (Throwable err) {
                imageView.setImageDrawable(null);
            }
        }

        /**
         * Same pattern as setDefaultImage, with the ad background bitmap that BannerFragment
         * places behind the native ad page.
         */
        static void setTopBannerAdBackground(ImageView imageView) {
            imageView.setOnClickListener(null);
            try {
                Bitmap bitmap = bitmapCache.get(KEY_BANNER_BACKGROUD);
                if(bitmap.isRecycled()){
                    Log.d("FABRIC_94547_TAG", "setTopBannerAdBackgroundImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(bitmap);
            } catch (Throwable err) {
                imageView.setImageDrawable(null);
            }
        }

        /**
         * Plain banners report NOT_LIVE, which the event code leaves out.
         */
        YMKLauncherBannerEvent.BannerStatus getBannerStatus() {
            return YMKLauncherBannerEvent.BannerStatus.NOT_LIVE;
        }

        /**
         * Banner whose click opens the week-star screen with the item's look ids and button text.
         */
        private static class WeekStarBanner extends Banner {

            WeekStarBanner(BannerContent.Banner item) {
                super(item);
                weekStarInfo = item.getWeekStartPage();
            }

            /**
             * Week-star page data from the server item, read when the banner is clicked.
             */
            final BannerContent.Banner.BannerWeekStartPage weekStarInfo;

            @Override
            View.OnClickListener createClickListener(final Activity activity) {
                return ((Banner) this).new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        Intent intent = new Intent(activity.getApplicationContext(), WeekStarActivity.class);
                        intent.putExtra("guid", getId());
                        intent.putStringArrayListExtra(kGuid, weekStarInfo.getLookGUIDs());
                        intent.putExtra(kButton, weekStarInfo.getButtonText());
                        // Passes the path of the "try" image in this banner's final folder; that
                        // file name also depends on the screen ratio.
                        intent.putExtra("ImageURI", new File(downloadDir, getTryImageName()).toString());
                        activity.startActivity(intent);
                        // The launching activity is finished right after the week-star screen is
                        // started.
                        activity.finish();
                    }
                };
            }
        }

        /**
         * Banner that can show a live preview fragment; the secondary pager reuses the same live
         * fragment across page changes.
         */
        private static class LiveBanner extends Banner {
            LiveBanner(BannerContent.Banner item) {
                super(item);
            }

            /**
             * Created once by getOrCreateFragment and cleared by clearFragment; while it is null,
             * getBannerStatus reports IMAGE.
             */
            Fragment liveFragment;

            @Override
            View.OnClickListener createClickListener(final Activity activity) {
                return ((Banner) this).new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        // When LiveBannerHelper reports a positive frame tag and a hidden preview
                        // cover, the click launches the live view for that id without finishing on
                        // back; otherwise it opens the EPG list.
                        Long videoFrameTag = LiveBannerHelper.getVideoFrameTag(liveFragment);
                        if (videoFrameTag > 0 && LiveBannerHelper.isPreviewCoverHidden(liveFragment)) {
                            LiveSourceTracker.setSource("YMK_Launcher_Banner");
                            LiveIntentUtils.liveIntentBuilder(activity).setFinishOnBack(false).setLiveId(videoFrameTag.longValue()).launch();
                        } else {
                            VideoWallLog.setSources("YMK_Launcher_Banner");
                            LiveIntentUtils.openEpg(activity);
                        }
                    }
                };
            }

            /**
             * Reports VIDEO when a live fragment exists and its preview cover is hidden, and IMAGE
             * otherwise.
             */
            @Override
            YMKLauncherBannerEvent.BannerStatus getBannerStatus() {
                if (liveFragment == null) {
                    return YMKLauncherBannerEvent.BannerStatus.IMAGE;
                } else {
                    return LiveBannerHelper.isPreviewCoverHidden(liveFragment) ? YMKLauncherBannerEvent.BannerStatus.VIDEO : YMKLauncherBannerEvent.BannerStatus.IMAGE;
                }
            }

            /**
             * Primary pager fragment: a preview built from the cached image file and the click
             * URL, or the plain BannerFragment when the helper returns null.
             */
            @Override
            Fragment createFragment() {
                Fragment fragment = LiveBannerHelper.createBannerFragment(Uri.fromFile(new File(getDownloadDir(), getBannerImageName())), getClickUrl(), true);
                return fragment == null ? super.createFragment() : fragment;
            }

            /**
             * Secondary pager fragment, created once without an image and then cached. If the
             * helper returns null the field stays null, so the next call tries again, and a plain
             * BannerFragment is returned in the meantime.
             */
            Fragment getOrCreateFragment() {
                if (liveFragment != null) {
                    return liveFragment;
                }
                liveFragment = LiveBannerHelper.createBannerFragment(null, getClickUrl(), false);
                return liveFragment == null ? super.createFragment() : liveFragment;
            }

            /**
             * Allows a new live fragment to be created on the next request; clearLiveBanner calls
             * it.
             */
            void clearFragment() {
                liveFragment = null;
            }
        }

        final File getTempDir() {
            return new File(downloadDir + "_temp");
        }

        final File getFinalDir() {
            return new File(downloadDir);
        }

        /**
         * Moves a pending update from the temp folder into the final folder. It acts only when no
         * download is running, the current image exists and the temp folder exists. It then
         * deletes the final folder, copies the temp folder over it and removes the temp folder,
         * and an IO error is only logged.
         */
        void applyPendingUpdate() {
            if (downloading || !isImageCached()) {
                return;
            }
            File tempDir = getTempDir();
            File finalDir = getFinalDir();

            if (!tempDir.exists() || !tempDir.isDirectory()) {
                return;
            }

            try {
                Log.v("LauncherBannerRequest", "[Banner] doPendingUpdate:" + getId());
                FileUtils2.deleteRecursively(finalDir);
                FileUtils2.copyFile(tempDir, finalDir);
                FileUtils2.deleteRecursively(tempDir);
            } catch (IOException e) {
                Log.d("LauncherBannerRequest", ""+e);
            }

        }

        /**
         * Three outcomes: an existing image with no change completes at once with the image file
         * itself rather than the folder, and a running download gives a cancelled future plus a
         * failed image callback. Otherwise a download starts, into the temp folder for a changed
         * banner or the final folder for a new one.
         */
        ListenableFuture<File> fetchImage(DefaultFutureCallback<File> imageCallback, BannerCallback callback, boolean isNewUrl) {
            // a changed banner is downloaded into the temp dir and moved over later by applyPendingUpdate()
            if (isImageCached() && !isNewUrl) {
                if (imageCallback != null) {
                    imageCallback.onSuccess(new File(getDownloadDir(), getBannerImageName()));
                }
                Log.v("LauncherBannerRequest", "[Banner] " + getId() + " exist, return");
                return Futures.immediateFuture(new File(getDownloadDir(), getBannerImageName()));
            } else if (downloading) {
                if (imageCallback != null) {
                    imageCallback.onFailure(new Throwable("this banner is downloading"));
                }
                Log.v("LauncherBannerRequest", "[Banner]" + getId() + " is download, return");
                return Futures.immediateCancelledFuture();
            } else {
                if (isNewUrl) {
                    return startDownload(imageCallback, callback, getTempDir());
                } else {
                    return startDownload(imageCallback, callback, getFinalDir());
                }

            }
        }
    }

    /**
     * Target used only to name folders: every banner shares the "launcher_banner" local path and
     * uses its id as the file name, so each id maps to its own path. getUri throws, so this target
     * only names folders and is not given to the downloader itself.
     */
    private static DownloadTarget newBannerImageTask(final String id) {
        return new DownloadTarget() {

            @Override
            public String getLocalPath() {
                return "launcher_banner";
            }

            @Override
            public URI getUri() {
                throw new  UnsupportedOperationException();
            }

            @Override
            public long getContentLength() {
                return 0;
            }

            @Override
            public String getFileName() {
                return id;
            }
        };
    }

    /**
     * A null or empty collection is a no-op.
     */
    private static void applyPendingUpdates(Collection<Banner> banners) {
        if (CollectionUtils.isEmpty(banners)) {
            return;
        }
        for (Banner b : banners) {
            b.applyPendingUpdate();
        }
    }

    /**
     * Wires both pagers to adapters over the same banner list: the primary one creates ordinary
     * fragments and the secondary one caches live fragments. It returns a controller that rotates
     * both pagers together. Page-change listeners go on the primary pager only.
     */
    private static ViewPagerController createBannerPager(final FragmentActivity activity, final Fragment fragment, final List<Banner> banners, final ViewPager viewPager, final ViewPager secondPager, final IndicatorView indicatorView) {
        final BannerPagerAdapter adapter = new BannerPagerAdapter(fragment, banners, false);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        final BannerPagerAdapter adapter2 = new BannerPagerAdapter(fragment, banners, true);
        secondPager.setAdapter(adapter2);
        adapter2.notifyDataSetChanged();

        final ViewPagerController pagerCtrl = new ViewPagerController(activity, viewPager, secondPager, adapter, adapter2);

        // Clearing first stops listeners left by an earlier setup on the same pagers from firing
        // as well.
        viewPager.clearOnPageChangeListeners();
        secondPager.clearOnPageChangeListeners();
        // Keeps one page on each side of the current one in memory.
        viewPager.setOffscreenPageLimit(1);
        secondPager.setOffscreenPageLimit(1);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Adapter positions run over banners.size()*20 pages, so the modulo maps them back
                // to a banner; e.g. with 3 banners, position 31 is banner 1.
                position = position % banners.size();
                indicatorView.setIndex(position);
                banners.get(position).reportShow();
                PreferenceHelper.addShownBannerIds(new String[]{banners.get(position).bannerId});
                // The indicator, show report and shown-id record above are updated even when this
                // filter stops the rest.
                if (!HangupFilters.forActivity(activity).pass()) {
                    return;
                }
                // For a live banner, the click listener goes onto the view of the secondary
                // adapter's fragment for this position.
                if (banners.get(position).getType() == LauncherBannerRequest.Type.LIVE_BANNER) {
                    View liveView = adapter2.getItem(position).getView();
                    if (liveView != null) {
                        liveView.setOnClickListener(banners.get(position).createClickListener(activity));
                    }
                }
                updateLogoVisibility(banners.get(position),activity.findViewById(R.id.launcherLogo));

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // Dragging reports a SLIP event for the page being left, but only when there
                    // is more than one banner, and stops rotation while the user moves the pager.
                    case ViewPager.SCROLL_STATE_DRAGGING: {
                        if (banners.size() > 1) {
                            int position = viewPager.getCurrentItem() % banners.size();
                            final Banner prevBanner = banners.get(position);

                            YMKLauncherBannerEvent.BannerEventBuilder builder =
                                    new YMKLauncherBannerEvent.BannerEventBuilder(YMKLauncherBannerEvent.Operation.SLIP);
                            if (prevBanner.getBannerStatus() != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                                builder.setBannerStatus(prevBanner.getBannerStatus());
                            }
                            builder.setBannerSequence(prevBanner).send();
                        }
                        pagerCtrl.cancelRotate();
                        break;
                    }

                    // Idle restarts the rotation timer from the page now showing.
                    case ViewPager.SCROLL_STATE_IDLE: {
                        pagerCtrl.scheduleNext();
                        Log.d("LauncherBannerRequest", "show next banner called from viewPager's @onPageScrollStateChanged, case: state idle");
                        break;
                    }

                    // Settling also cancels rotation; the following idle state schedules it again.
                    default: {
                        pagerCtrl.cancelRotate();
                        break;
                    }
                }
            }
        });

        // With several banners the indicator gets one dot per banner and the first page is chosen
        // after layout. A single banner gets no indicator and is reported here, since no page gets
        // selected.
        if (banners.size() > 1) {
            final int normalResId = R.drawable.shape_indicator_dot_launcher_banner;
            final int activeResId = R.drawable.shape_indicator_dot_launcher_banner_focus;
            IndicatorView.setup(indicatorView, banners.size(), normalResId, activeResId, 7.0F);
            indicatorView.setVisibility(View.VISIBLE);

            // Starting in the middle of the 20-fold range leaves room to swipe back about 10
            // rounds; e.g. 3 banners start at page 30 of 60.
            final int initPosition = banners.size() * 10;

            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    int nextIdx;
                    List<String> shownIds = PreferenceHelper.getShownBannerIds();
                    // Resumes after the last banner shown, unless nothing has been shown yet or
                    // live or ad banners are on, in which case it starts at banner 0. Example with
                    // 3 banners: a last shown id at index 1 gives page 32, which is banner 2. A
                    // last id at index 2 gives page 33, which wraps to banner 0.
                    if (CollectionUtils.isEmpty(shownIds) || liveBannerEnabled || adBannerShown) {
                        nextIdx = initPosition;
                    } else {
                        String lastId = shownIds.get(shownIds.size() - 1);
                        int lastIndex = adapter.indexOfBanner(lastId);
                        if (lastIndex >= 0) {
                            nextIdx = initPosition + lastIndex + 1;
                        } else {
                            nextIdx = initPosition;
                        }
                    }
                    viewPager.setCurrentItem(nextIdx, false);
                    secondPager.setCurrentItem(nextIdx, false);
                    // Records the starting banner as shown and starts rotation from it.
                    PreferenceHelper.addShownBannerIds(new String[]{banners.get(nextIdx % banners.size()).bannerId});
                    pagerCtrl.scheduleNext();
                    Log.d("LauncherBannerRequest", "show next banner called from @OnGlobalLayoutListener");

                    // Removes itself, so later layouts do not reset the page.
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        } else {
            indicatorView.setVisibility(View.INVISIBLE);
            banners.get(0).reportShow();
            updateLogoVisibility(banners.get(0),activity.findViewById(R.id.launcherLogo));
            PreferenceHelper.addShownBannerIds(new String[]{banners.get(0).bannerId});
        }

        return pagerCtrl;
    }

    /**
     * Hides the launcher logo for live and ad banners and shows it for all others; a missing logo
     * view is ignored.
     */
    private static void updateLogoVisibility(Banner banner,View logoView) {
        boolean isLiveBanner = (banner.getType() == LauncherBannerRequest.Type.LIVE_BANNER),
                isAdBanner = (banner.getType() == LauncherBannerRequest.Type.AD_BANNER);
        if(logoView != null){
            logoView.setVisibility((isLiveBanner || isAdBanner)
                    ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Public entry point: filters `banners` into the pager list (ad first, then visible banners,
     * with the default as fallback), moves finished pending updates into place, and then builds
     * the pagers. The returned controller is what resetBanners inspects, and its release method
     * stops rotation and drops cached fragments.
     */
    public static ViewPagerController setupBannerPager(FragmentActivity activity, Fragment fragment, ViewPager topPager, ViewPager backgroundPager, IndicatorView indicatorView, AdListener2 adListener, boolean adSupported, boolean a2VersionEnabled) {
        List<Banner> pagerItems =
                new BannerListBuilder(banners, adListener, adSupported, a2VersionEnabled).getBanners();

        // Only banners whose image already exists are updated, because applyPendingUpdate requires
        // one.
        applyPendingUpdates(pagerItems);

        return createBannerPager(activity, fragment, pagerItems, topPager, backgroundPager, indicatorView);
    }

    /**
     * Intent extra key for the week-star look GUID list.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String kGuid = "Guid";

    /**
     * Intent extra key for the week-star button text.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String kButton = "Button";

    /**
     * Returns the first LIVE_BANNER in the list, or null; Banner.create gives that type only to
     * LiveBanner instances.
     */
    private static Banner.LiveBanner findLiveBanner(Iterable<Banner> banners) {
        for (Banner b : banners) {
            if (b.getType() == LauncherBannerRequest.Type.LIVE_BANNER) {
                return (Banner.LiveBanner)b;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive id match; the first hit wins.
     */
    private static Banner findBannerById(Iterable<Banner> banners, String id) {
        for (Banner b : banners) {
            if (b.getId().equals(id)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Pager adapter over an immutable copy of the banner list, with a 20-fold virtual page count.
     * With liveOnly set, it keeps one live fragment per real position across page changes instead
     * of letting the state adapter destroy and recreate it.
     */
    private static class BannerPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Banner> banners;
        private final FragmentManager fragmentManager;
        private final boolean liveOnly;
        /**
         * Keyed by real position, from 0 to size-1, not by virtual page.
         */
        private final Map<Integer, Fragment> fragmentCache = new ConcurrentHashMap<>();

        /**
         * The copy means later changes to `banners` do not affect a pager that has already been
         * built.
         */
        BannerPagerAdapter(Fragment fragment, Collection<Banner> items, boolean liveOnly) {
            super(fragment.getChildFragmentManager());
            this.banners = ImmutableList.copyOf(items);
            this.fragmentManager = fragment.getChildFragmentManager();
            this.liveOnly = liveOnly;
        }

        private int toRealPosition(int position) {
            return position % banners.size();
        }

        private boolean isLiveItem(int position) {
            return liveOnly && banners.get(toRealPosition(position)).getType() == LauncherBannerRequest.Type.LIVE_BANNER;
        }

        /**
         * Reduces the position first; isLiveItem reduces it again, which changes nothing because
         * the value is already below the size.
         */
        @Override
        public Fragment getItem(int position) {
            position = toRealPosition(position);
            if (isLiveItem(position)) {
                if (fragmentCache.containsKey(position)) {
                    return fragmentCache.get(position);
                } else {
                    Fragment fragment = ((Banner.LiveBanner) banners.get(position)).getOrCreateFragment();
                    fragmentCache.put(position, fragment);
                    return fragment;
                }
            } else {
                return banners.get(position).createFragment();
            }
        }

        @Override
        public int getCount() {
            // Example: 1 banner gives 1 page, and 3 banners give 60; with more than one banner,
            // the large count plus the modulo mapping lets the user keep paging in either
            // direction.
            return banners.size() == 1 ? 1 : banners.size() * 20;
        }

        /**
         * Returning the cached fragment bypasses the base adapter, so a live fragment that is
         * already attached is not added a second time.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (isLiveItem(position) && fragmentCache.containsKey(toRealPosition(position))) {
                return Objects.requireNonNull(fragmentCache.get(toRealPosition(position)));
            } else {
                return super.instantiateItem(container, position);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // cached live fragments are kept
            if (!isLiveItem(position)) {
                super.destroyItem(container, position, object);
            }
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged recreate the pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * Removes the cached live fragments immediately, allowing state loss so that removal also
         * works after the state has been saved.
         */
        void clearFragments() {
            for (Fragment fragment : fragmentCache.values()) {
                fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
            fragmentCache.clear();
        }

        /**
         * Rotation period of the banner at a virtual page, read by scheduleNext.
         */
        long getRotatePeriod(int position) {
            return banners.get(toRealPosition(position)).getRotatePeriod();
        }

        /**
         * Returns the first index whose id matches ignoring case, or -1; e.g. ids [a, b, c] and
         * "B" give 1.
         */
        int indexOfBanner(String bannerId) {
            for (Banner banner : banners) {
                if (banner.bannerId.equalsIgnoreCase(bannerId)) {
                    return banners.indexOf(banner);
                }
            }
            return -1;
        }

        /**
         * The guard rejects negative positions; for any other position the modulo result is
         * already below the size.
         */
        void reportBannerShown(int position) {
            if (position >= 0 && toRealPosition(position) < banners.size()) {
                Banner banner = banners.get(toRealPosition(position));
                YMKLauncherBannerEvent.BannerEventBuilder builder = new YMKLauncherBannerEvent.BannerEventBuilder(YMKLauncherBannerEvent.Operation.SHOW)
                        .setBannerId(banner.getId());
                YMKLauncherBannerEvent.BannerStatus status = banner.getBannerStatus();
                if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                    builder.setBannerStatus(status);
                }
                builder.setBannerSequence(banner).send();
            }
        }
    }

    /**
     * Keeps both pagers on the same page while rotating, and owns the delayed runnable that
     * advances them.
     */
    public static class ViewPagerController {
        private final Activity activity;
        private final ViewPager pager;
        private final ViewPager secondaryPager;
        private final BannerPagerAdapter primaryAdapter;
        private final BannerPagerAdapter secondaryAdapter;

        private ViewPagerController(Activity activity, ViewPager pager, ViewPager secondaryPager, BannerPagerAdapter primaryAdapter, BannerPagerAdapter secondaryAdapter) {
            this.activity = activity;
            this.pager = pager;
            this.secondaryPager = secondaryPager;
            this.primaryAdapter = primaryAdapter;
            this.secondaryAdapter = secondaryAdapter;
        }

        /**
         * Each run moves both pagers one page ahead without animation, or jumps back to page
         * size*10 at the last virtual page, e.g. from 59 to 30 with 3 banners. It then schedules
         * itself again from the new page's rotation period. While the pager is not shown it does
         * not advance, but it still reschedules.
         */
        private final Runnable showNextPageRunnable = new Runnable() {
            @Override
            public void run() {
                if (!HangupFilters.forActivity(activity).pass()) {
                    return;
                }
                // A pager with a single page never advances, and the runnable stops rescheduling
                // itself.
                if (pager.getAdapter() == null || pager.getAdapter().getCount() <= 1) {
                    return;
                }

                if (primaryAdapter.getCount() - 1 <= pager.getCurrentItem()) {
                    int page =primaryAdapter.banners.size()*10;
                    pager.setCurrentItem(page, false);
                    secondaryPager.setCurrentItem(page, false);
                } else if (pager.isShown()){
                    int page = pager.getCurrentItem() + 1;
                    pager.setCurrentItem(page, false);
                    secondaryPager.setCurrentItem(page, false);
                }

                scheduleNext();
                Log.d("LauncherBannerRequest", "show next banner called from ViewPagerCtrl.showNextPageRunnable");
            }
        };

        /**
         * Posts the next page turn after the current banner's rotation period, replacing any
         * pending turn. When an ad banner is in the list, rotation is cancelled instead. A period
         * of 0 or less leaves any pending turn as it is.
         */
        public void scheduleNext() {
            if (adBannerShown) {
                cancelRotate();
            } else {
                long rotatePeriod = primaryAdapter.getRotatePeriod(pager.getCurrentItem());
                if (rotatePeriod > 0) {
                    cancelRotate();
                    Globals.postDelayed(showNextPageRunnable, rotatePeriod);
                    Log.v("LauncherBannerRequest", "Show next banner. RotatePeriod: " + rotatePeriod + ". Pager index: " + pager.getCurrentItem());
                }
            }
        }

        public void cancelRotate() {
            Globals.removeCallbacks(showNextPageRunnable);
        }

        /**
         * Stops rotation, drops cached live fragments from both adapters and removes the pagers'
         * page-change listeners.
         */
        public void release() {
            cancelRotate();
            primaryAdapter.clearFragments();
            secondaryAdapter.clearFragments();
            pager.clearOnPageChangeListeners();
            secondaryPager.clearOnPageChangeListeners();
        }

        /**
         * Sends a SHOW event for the page currently on screen, unless the activity filter fails.
         */
        public void reportCurrentBanner() {
            if (!HangupFilters.forActivity(activity).pass()) {
                return;
            }
            if (primaryAdapter != null && pager != null) {
                primaryAdapter.reportBannerShown(pager.getCurrentItem());
            }
        }
    }

    /**
     * Drops the live banner's fragment and empties the bitmap cache, so images are decoded again
     * on the next bind.
     */
    public static void clearLiveBanner() {
        Banner.LiveBanner liveBanner = findLiveBanner(banners);
        if (liveBanner != null) {
            liveBanner.clearFragment();
        }
        Log.d("FABRIC_94547_TAG", "cleanLiveAndBuiltInBanner - BITMAP_CACHE.evictAll");
        bitmapCache.evictAll();
    }

    /**
     * Cache keys for the two bundled images; they are not file paths, which lets createBitmap tell
     * them apart from banner image paths.
     */
    private static final String KEY_DEFAULT_IMAGE = "DEFAULT_IMAGE";
    private static final String KEY_BANNER_BACKGROUD = "BANNER_BACKGROUD";
    /**
     * Rebuilds `banners` from one server result under the class lock. Items past their end date
     * are skipped, types are filtered as below, and unknown type names are logged and skipped.
     * When nothing survives, the shown-id list is cleared so the next list starts fresh.
     */
    private static synchronized void loadBanners(BannerContent bannerAdUnitItems, DefaultFutureCallback<File> futureCallback) {
        banners.clear();
        for (BannerContent.Banner item : bannerAdUnitItems.getBanners()) {
            // The end date and the current time are both epoch milliseconds, so an item that ended
            // before now is dropped.
            if (item.getEndDate() < System.currentTimeMillis()) {
                Log.d("LauncherBannerRequest", "banner:" + item.getAdUnitItemID() + " is overdue, no need to show it");
                continue;
            }
            try {
                // Feature-like types also derive camera and video needs from their action URL,
                // while week-star and live banners use only their tags. MODEL and AD_BANNER items
                // match no case and are not added.
                switch (LauncherBannerRequest.Type.valueOf(item.getType())) {
                    case WEEK_STAR_BANNER:
                        addBannerIfVisible(false, item);
                        break;
                    case CONSULTATION_BANNER:
                    case EVENT_BANNER:
                    case FEATURE_BANNER:
                        addBannerIfVisible(true, item);
                        break;
                    case LIVE_BANNER:
                        addBannerIfVisible(false, item);
                        break;
                }
            } catch (IllegalArgumentException e) {
                Log.e("LauncherBannerRequest", "server return a type that is not define in our enum ");
            }
        }
        if (CollectionUtils.isEmpty(banners)) {
            PreferenceHelper.clearShownBannerIds();
        }
    }

    /**
     * Adds the item as a banner unless a device or version rule excludes it. Tags are split on ";"
     * and matched ignoring case, e.g. "Camera;Video" requires both camera support and a high-end
     * device. With checkTag, the action URL type can add the same needs, and an action URL that
     * cannot be parsed drops the item.
     */
    private static void addBannerIfVisible(boolean checkTag, BannerContent.Banner item) {
        boolean hasVideo = false;
        boolean hasCamera = false;
        if (!TextUtils.isEmpty(item.getTag())) {
            String[] tags = item.getTag().split(";");
            for (String tag : tags) {
                if ("Camera".equalsIgnoreCase(tag)) {
                    hasCamera = true;
                } else if ("Video".equalsIgnoreCase(tag)) {
                    hasVideo = true;
                }
            }
        }
        if (checkTag) {
            switch (ActionUrlHelper.parseActionType(item.getActionURL())) {
                case CAMERA:
                    hasCamera = true;
                    break;
                case VIDEO:
                    hasVideo = true;
                    break;
                case PARSE_FAILED:
                    return;
                default:
                    break;
            }
        }

        // A camera need drops the item on devices without camera support, and a video need drops
        // it on devices that are not high end.
        if (hasCamera && !CameraUtils.isCameraSupported()) {
            return;
        }
        if (hasVideo && !CameraFeatures.isHighEndDevice()) {
            return;
        }

        String appversionstr = AppVersionInfo.getVersionName();
        VersionUtils.Version appversion = VersionUtils.parseVersion(appversionstr);
        String maxversion = item.getMaxAppVersion();
        String minversion = item.getMinAppVersion();

        VersionUtils.Version maxVer = VersionUtils.parseVersion(maxversion);
        VersionUtils.Version minVer = VersionUtils.parseVersion(minversion);
        // The app version must lie between the item's min and max versions; an app version or
        // bound that fails to parse skips that check. Example: app 3.2 with max 3.1 is dropped,
        // and with an unparsable max only the min check applies.
        if (appversion != VersionUtils.Version.INVALID
                && maxVer != VersionUtils.Version.INVALID
                && VersionUtils.VERSION_COMPARATOR.compare(appversion, maxVer) > 0){
            return;
        }

        if (appversion != VersionUtils.Version.INVALID
                && minVer != VersionUtils.Version.INVALID
                && VersionUtils.VERSION_COMPARATOR.compare(appversion, minVer) < 0){
            return;
        }

        banners.add(Banner.create(item));
    }

    /**
     * True only when every given banner id is in the stored shown list; an empty list counts as
     * all shown.
     */
    private static boolean allBannersShown(List<Banner> currentBanners) {
        List<String> shownIds = PreferenceHelper.getShownBannerIds();
        boolean shown = true;
        for (Banner banner : currentBanners) {
            shown = shown & shownIds.contains(banner.bannerId);
        }
        return shown;
    }

    /**
     * Replaces the banner list when the launcher cache has expired or every banner in the pager
     * has been shown. A ready next list is promoted into the current cache. Otherwise a refresh
     * starts with no-op callbacks. The pager itself is not rebuilt here.
     */
    public static void resetBanners(ViewPagerController pagerController) {
        // Uses the launcher cache even in consultation mode.
        boolean needReplaced = PeriodicCache.LAUNCHER_BANNER.isExpired()
                || allBannersShown(pagerController.primaryAdapter.banners);
        if (needReplaced) {
            if (!TextUtils.isEmpty(PeriodicCache.LAUNCHER_BANNER_NEXT.getString())) {
                Log.d("LauncherBannerRequest", "[resetBanners] replace by next");
                PeriodicCache.LAUNCHER_BANNER.put(PeriodicCache.LAUNCHER_BANNER_NEXT.getString());
                // Clearing the parsed items makes the next load parse the promoted JSON, and
                // clearing the shown ids starts the new list with no banner marked as seen.
                bannerItems.clear();
                PeriodicCache.LAUNCHER_BANNER_NEXT.clearEntries();
                PreferenceHelper.clearShownBannerIds();
            } else {
                Log.d("LauncherBannerRequest", "[resetBanners] request next");
                refreshBanners(null, BannerCallback.NO_OP, CacheUpdateListener.NO_OP);
            }
        }
    }

    /**
     * A set test banner id overrides the configured item id. The consultation's brand id is sent only
     * for the consultation ad unit in consultation mode, and an empty string otherwise. The network
     * result is bridged into a SettableFuture.
     */
    private static ListenableFuture<ObjectListResponse> sendBannerTask(BannerUtils.BannerAdUnitType adUnitType) {
        SettableFuture<ObjectListResponse> settableFuture = SettableFuture.create();
        RequestBuilderHelper.fetchBannerAds(adUnitType,
                TextUtils.isEmpty(getTestBannerId()) ? TestConfigHelper.getInstance().getBannerAdUnitItemId() : getTestBannerId(),
                BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER == adUnitType && QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() ? QuickLaunchPreferenceHelper.QuickLaunchState.getBrandId() : "")
                .buildRx(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                .subscribe(settableFuture::set, settableFuture::setException);
        return settableFuture;
    }

    /**
     * Counts the banner entries of the first result; a null response or empty results give 0.
     * Example: a first result with 4 banners returns 4.
     */
    private static Integer countFromResponse(ObjectListResponse objectListResponse) throws Exception {
        ConsultationModeUnit.logTestMessage("Test_Log", "banner task returned");
        if (objectListResponse == null) {
            ConsultationModeUnit.logTestMessage("Test_Log", "banner task return null, return count 0");
            return 0;
        } else {
            int count = 0;
            List<BannerContent> bannerContents = objectListResponse.getResults();
            if (!CollectionUtils.isEmpty(bannerContents)) {
                count = bannerContents.get(0).getBanners().size();
            }
            ConsultationModeUnit.logTestMessage("Test_Log", "return count from banner task result");
            return count;
        }
    }

    /**
     * fromFuture blocks an io thread until the request future completes, and the result is then
     * mapped to a count.
     */
    private static Single<Integer> queryBannerDownloadCount(BannerUtils.BannerAdUnitType adUnitType) {
        ConsultationModeUnit.logTestMessage("Test_Log", "send get banner task to network manager");
        return Single.fromFuture(sendBannerTask(adUnitType))
                .subscribeOn(Schedulers.io())
                .map(LauncherBannerRequest::countFromResponse);
    }

    /**
     * Entry point for loading banners. Outside consultation mode it reports an error when the
     * low-memory restriction applies. Otherwise it clears an outdated cache, loads and possibly
     * queries banners, and separately fetches the live banner switch. A null callback becomes
     * NO_OP, while futureCallback and cacheUpdateListener are passed on as given.
     */
    public static void refreshBanners(final DefaultFutureCallback<File> futureCallback, final BannerCallback callback, CacheUpdateListener cacheUpdateListener) {
        BannerCallback bannerCallback = callback == null ? BannerCallback.NO_OP : callback;

        if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() || !LowMemoryRestriction.isLauncherBannerRestricted()) {
            clearExpiredCache();
            queryBanners(futureCallback, bannerCallback, cacheUpdateListener);
            fetchBannerConfig();
        } else {
            bannerCallback.onError(new RuntimeException("Low memory restriction"));
        }
    }

    /**
     * Reloads `banners` from the cached JSON and then, when needed, queries the server and
     * downloads the images. A test banner that is the lone loaded banner only has its image
     * downloaded again. The query is skipped while another one runs, when there is no network, or
     * when the current and next caches are both filled and the current one has not expired.
     */
    private static void queryBanners(
            final DefaultFutureCallback<File> futureCallback,
            final BannerCallback callback,
            CacheUpdateListener cacheUpdateListener) {

        final PeriodicCache periodicCache = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() ? PeriodicCache.CONSULTATION_BANNER : PeriodicCache.LAUNCHER_BANNER;
        final PeriodicCache nextPeriodicCache = PeriodicCache.LAUNCHER_BANNER_NEXT;

        final BannerUtils.BannerAdUnitType adUnitType = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() ? BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;

        // Unlike getDownloadCount, this parses whenever the cache holds JSON, replacing items that
        // are already parsed.
        String strBannerAdUnit = periodicCache.getString();

        try {
            if (!TextUtils.isEmpty(strBannerAdUnit)) {
                bannerItems = gson.fromJson(strBannerAdUnit, ObjectListResponse.class).getResults();
            }
        } catch (Throwable err) {
            Log.e("LauncherBannerRequest", "[Banner] parse json error", err);
            callback.onError(err);
            return;
        }

        if (!CollectionUtils.isEmpty(bannerItems)) {
            BannerContent bannerAdUnitItems = bannerItems.get(0);
            if (isTestBannerSet() && banners.size() == 1 && testBannerId.equals(banners.get(0).getId())) {
                // update test banner if needed
                banners.get(0).downloadImage(futureCallback, callback);
                return;
            }
            loadBanners(bannerAdUnitItems, futureCallback);
        }

        // Only one query runs at a time; when this call is skipped, none of its callbacks are
        // invoked.
        if (pendingRequest != EMPTY_DISPOSABLE) {
            // in-progress
            Log.d("LauncherBannerRequest", "[QueryFlow] in-progress, skip sendImpl");
            return;
        }

        if (!YMKNetworkAPI.isNetworkAvailable()) {
            // no network
            callback.onError(new RuntimeException("No network"));
            Log.d("LauncherBannerRequest", "[QueryFlow] no network, skip sendImpl");
            return;
        }

        // isExpired() is the "needs a query" test, as in resetBanners and
        // buildDownloadFlow.
        final boolean needQuery = periodicCache.isExpired();

        // Queries when either cache is empty or the current one has expired.
        if (TextUtils.isEmpty(periodicCache.getString()) || TextUtils.isEmpty(nextPeriodicCache.getString()) || needQuery) {
            Log.d("LauncherBannerRequest", "[QueryFlow] begin");
            // The flow waits for the request on the banner scheduler, downloads the images in
            // buildDownloadFlow and reports on the main thread; doFinally frees pendingRequest
            // after success, error or disposal.
            pendingRequest = Single.fromFuture(sendBannerTask(adUnitType))
                    .subscribeOn(scheduler)
                    .flatMap((Function<ObjectListResponse, SingleSource<List<File>>>) bannerResult -> {
                        Log.d("LauncherBannerRequest", "[QueryFlow] requestBannerItemAsync complete");
                        return buildDownloadFlow(bannerResult, periodicCache, nextPeriodicCache, callback, cacheUpdateListener);
                    }).observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> {
                        Log.d("LauncherBannerRequest", "[QueryFlow] end");
                        pendingRequest = EMPTY_DISPOSABLE;
                    }).subscribe(list -> {
                        Log.d("LauncherBannerRequest", "[QueryFlow] onSuccess");
                        callback.onSuccess();
                    }, err -> {
                        Log.d("LauncherBannerRequest", "[QueryFlow] onError:" + err);
                        callback.onError(err);
                    });
        }
    }

    /**
     * Downloads every banner image in a server response and updates the caches as soon as the
     * first image exists. It returns an error Single for an empty or invalid response, or when no
     * item has a known type. Otherwise the Single emits the image files and folders that exist.
     * Changed banners are downloaded into their temp folders via fetchImage.
     */
    private static SingleSource<List<File>> buildDownloadFlow(ObjectListResponse getBannersResponse,
                                                             final PeriodicCache initialPeriodicCache,
                                                             PeriodicCache nextPeriodicCache,
                                                             BannerCallback callback,
                                                             final CacheUpdateListener cacheUpdateListener) {
        if (getBannersResponse == null || CollectionUtils.isEmpty(getBannersResponse.getResults())
                || getBannersResponse.getResults().get(0) == null) {
            return Single.error(new RuntimeException("Invalid getBannersResponse"));
        }

        final List<ListenableFuture<File>> flowList = new ArrayList<>();
        final List<Banner> newBanners = new ArrayList<>();
        final List<BannerContent.Banner> originLiveBanners = Collections.unmodifiableList(getBannersResponse.getResults().get(0).getBanners());

        final List<String> idsNeedUpdate;
        // Uses the same lock as loadBanners and clearExpiredCache, which rewrite `banners` while
        // this runs on the banner scheduler thread.
        synchronized (LauncherBannerRequest.class) {
            idsNeedUpdate = collectChangedBannerIds(banners, originLiveBanners);
        }

        for (BannerContent.Banner item : originLiveBanners) {
            Banner banner;
            try {
                banner = Banner.create(item);
            } catch (IllegalArgumentException e) {
                Log.e("LauncherBannerRequest", "server return a type that is not define in our enum ");
                continue;
            }
            newBanners.add(banner);
            DefaultFutureCallback<File> imageCallback = null;

            // Banner.create throws IllegalArgumentException for a type string that is not in Type,
            // and such an item is logged and skipped above.
            ListenableFuture<File> bannerImageDownload = banner.fetchImage(imageCallback, callback, idsNeedUpdate.contains(banner.getId()));

            flowList.add(bannerImageDownload);
        }

        if (CollectionUtils.isEmpty(flowList)) {
            return Single.error(new RuntimeException("No downloadTasks"));
        }
        // Signals the first existing image; its completion triggers the cache update below, at
        // most once.
        final Subject<File> completeFlag = PublishSubject.create();
        // Completes on the first downloaded image, then the caches are updated on the main thread
        Disposable registration = completeFlag.observeOn(Schedulers.io())
                .doOnComplete(() -> {
                    Log.d("LauncherBannerRequest", "[QueryFlow] doOnComplete");
                    PfCommon.runOnMainThread(() -> {
                        // The current cache is filled only when it is empty; the parsed items are
                        // then replaced and the listener told to refresh. When the current cache
                        // is already filled, new results go to the next cache, which resetBanners
                        // promotes later.
                        if (TextUtils.isEmpty(initialPeriodicCache.getString())) {
                            Log.d("LauncherBannerRequest", "[QueryFlow] update bannerAdUnitCache due to bannerAdUnitCache is empty");
                            initialPeriodicCache.put(gson.toJson(getBannersResponse, ObjectListResponse.class));
                            initialPeriodicCache.invalidate();
                            bannerItems = getBannersResponse.getResults();
                            cacheUpdateListener.onCacheUpdated(true);
                        } else if (TextUtils.isEmpty(nextPeriodicCache.getString())) {
                            Log.d("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache due to nextBannerAdUnitCache is empty.");
                            nextPeriodicCache.put(gson.toJson(getBannersResponse, ObjectListResponse.class));
                            nextPeriodicCache.invalidate();
                            cacheUpdateListener.onCacheUpdated(false);
                        } else {
                            // With both caches filled, the next cache is overwritten only when
                            // either cache has expired, and the listener's flag says whether the
                            // current list itself is outdated.
                            if (initialPeriodicCache.isExpired() || nextPeriodicCache.isExpired()) {
                                Log.d("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache, current needQuery:" + initialPeriodicCache.isExpired() + ", next needQuery:" + nextPeriodicCache.isExpired());
                                nextPeriodicCache.put(gson.toJson(getBannersResponse, ObjectListResponse.class));
                                nextPeriodicCache.invalidate();
                                cacheUpdateListener.onCacheUpdated(initialPeriodicCache.isExpired());
                            } else {
                                Log.d("LauncherBannerRequest", "[QueryFlow] No need update cache");
                            }
                        }
                    });
                }).subscribe(Functions.emptyConsumer(), LogErrorConsumer.INSTANCE);

        // Futures are turned into Singles that run concurrently; missing files are filtered out,
        // so the list may be shorter than the number of banners.
        return Observable.fromIterable(flowList).flatMapSingle(future -> toSingle(future))
                .filter(file -> file != null && file.exists())
                .doOnNext(file -> {
                    if (!completeFlag.hasComplete()) {
                        completeFlag.onComplete();
                    }
                }).toList().doFinally(() -> {
                    if (!completeFlag.hasComplete()) {
                        registration.dispose();
                    }
                });
    }

    private static SingleSource<File> toSingle(ListenableFuture<File> bannerImageDownload) throws Exception {
        return Single.fromFuture(bannerImageDownload);
    }

    /**
     * Reads the generic launcher ad-unit switch into liveBannerEnabled on the main thread and
     * stores it in preferences. When the switch turns on while the stored flag is off, every
     * current banner id is marked as shown and the next cache is cleared. Errors are only logged.
     */
    private static void fetchBannerConfig() {
        MakeupApi.FetchIterableIds adUnitsTask = new MakeupApi.FetchIterableIds(BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER.getAdUnitIds());
        adUnitsTask.toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adUnitsResponse -> {
                    if (adUnitsResponse != null && !CollectionUtils.isEmpty(adUnitsResponse.getResults())) {
                        AdUnitsResponse.AdUnitSwitch adUnitSwitch = adUnitsResponse.getResults().get(0);
                        liveBannerEnabled = adUnitSwitch.isOn();
                        if (liveBannerEnabled && !PreferenceHelper.isLiveBannerEnabled()) {
                            List<String> bannerIds = new ArrayList<>();
                            for (Banner banner : banners) {
                                bannerIds.add(banner.bannerId);
                            }
                            PreferenceHelper.addShownBannerIds(Objects.requireNonNull(bannerIds.toArray(new String[0])));
                            PeriodicCache.LAUNCHER_BANNER_NEXT.clearEntries();
                        }
                        PreferenceHelper.setLiveBannerEnabled(liveBannerEnabled);
                    }
                }, e -> {
                    Log.e("LauncherBannerRequest", "getRacingMode " + e);
                });
    }

    /**
     * Name of the native ad unit; BannerListBuilder stores it and AD_BANNER's show event looks it
     * up.
     */
    private static final String adName = "ymk_android_launcher_banner_ad2";

    /**
     * Wide screens use the 16:9 variant and all others the 4:3 one.
     */
    static String getTryImageName() {
        return ScreenInfo.isWideScreen() ? "try_16to9.jpg" : "try_4to3.jpg";
    }

    private static String getBannerImageName() {
        return ScreenInfo.isWideScreen() ? "banner_16to9.jpg" : "banner_4to3.jpg";
    }

    static {
        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = 2;

        // Creates entries on demand: the two key constants map to bundled drawables, and any other
        // key is treated as an image file path.
        bitmapCache = new BitmapCache(4096, "LauncherBannerRequest") {
            @Override
            protected Object create(Object key) {
                return createBitmap((String) key);
            }

            // Below a screen width of 1080 px, images are scaled to 80 percent and the original is
            // recycled, e.g. a 1000x500 bitmap becomes 800x400. Wider screens keep the bitmap as
            // decoded.
            private Bitmap scaleImageSize(Bitmap bitmap){
                Log.d("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - ScreenUtils.getWidthInPixel(): " + ScreenInfo.getScreenWidth());
                final int criteriaWidthPX = 1080;
                if(ScreenInfo.getScreenWidth() < criteriaWidthPX){
                    final double SCALE_RATIO = 0.8;
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * SCALE_RATIO), (int) (bitmap.getHeight() * SCALE_RATIO), true);
                    // createScaledBitmap can return its own input when the size does not change,
                    // and that bitmap must not be recycled.
                    if(scaledBitmap != bitmap){
                        Log.d("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - bitmap.recycle");
                        bitmap.recycle();
                    }
                    return scaledBitmap;
                }else{
                    return bitmap;
                }
            }

            // Every branch decodes with the shared half-size options before scaling, so a banner
            // image is reduced twice on screens narrower than 1080 px.
            protected Bitmap createBitmap(final String key) {
                if (KEY_DEFAULT_IMAGE.equals(key)) {
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_DEFAULT_IMAGE");
                    return scaleImageSize(BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.launcher_images, bitmapOptions));
                } else if (KEY_BANNER_BACKGROUD.equals(key)) {
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_BANNER_BACKGROUD");
                    return scaleImageSize(BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.bg_banner_ad, bitmapOptions));
                } else {
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize BitmapUtilsWrapper");
                    return scaleImageSize(BitmapLoader.decodeBitmapWithOptions(Globals.getInstance(), key, bitmapOptions));
                }
            }
        };
    }

}
