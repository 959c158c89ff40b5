/*
 * Keeps the app's launch and quick-launch settings as typed values in one private
 * SharedPreferences file, each under a fixed string key, with a default returned whenever the key
 * was never written. The outer class holds the file access, the typed get and set helpers, and the
 * comma-joined list encoding, and every nested class reads and writes through them, so all of them
 * share one file. QuickLaunchState derives most of its answers from the enabled flag, and Session
 * and ConsultationSettings only delegate to its consultation check. QuickLaunchSettings holds
 * benchmark results, the preview size limit and the flags recording whether a benchmark ran and
 * whether its result and report are still pending.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

/**
 * The launch settings: server and locale choices, update flags, SKU modes, the quick-launch
 * (brand consultation) state, benchmark results and camera switches, kept in their own
 * SharedPreferences file apart from {@link PreferenceHelper}'s.
 */
public final class QuickLaunchPreferenceHelper {

    /**
     * The file name is package-visible so other classes in this package can open the same file;
     * clearAll wipes every key in it, including those of the nested classes.
     */
    static final String NAME = "YMK_QUICK_LAUNCH_PREFERENCE";
    /**
     * Lists are stored as one string with their elements joined by this separator, so an element
     * that itself holds a comma reads back as two elements.
     */
    private static final String LIST_SEPARATOR = ",";

    private QuickLaunchPreferenceHelper() {
    }

    static SharedPreferences prefs() {
        // Looks the file up through the application context held by Globals on every call; Android
        // caches the instance per name within the process, so each call sees the same in-memory
        // values.
        return Globals.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        // apply updates the in-memory map at once and writes to disk in the background, so a get
        // right after a set in the same process already sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    static void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    static List<String> getList(String key) {
        // A missing key and a stored empty string both read back as an empty list.
        String joined = getString(key, "");
        // The result is a fresh mutable list, so callers may add to it, as
        // setBuiltInDatabaseVersion does. String.split drops trailing empty strings, so "a,b,,"
        // reads back as [a, b].
        return TextUtils.isEmpty(joined) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(joined.split(LIST_SEPARATOR)));
    }

    static void setList(String key, Iterable<String> values) {
        // A null list is stored as "", which getList reads back as an empty list; an empty list is
        // stored the same way.
        setString(key, values == null ? "" : TextUtils.join(LIST_SEPARATOR, values));
    }

    public static void clearAll() {
        // Removes every key in the file, so every getter here falls back to its default
        // afterwards, for example quick launch off, the benchmark not done and the launch id
        // regenerated on its next read.
        prefs().edit().clear().apply();
    }

    // ---- database, versions and launch ----

    public static int getBuiltInDatabaseVersion() {
        return prefs().getInt("BUILT_IN_DATABASE_VERSION", 0);
    }

    /** Records the built-in database version and keeps the history of versions seen. */
    public static void setBuiltInDatabaseVersion(int version) {
        // Appends to the stored history without checking for repeats: with "3,4" stored, setting 4
        // leaves "3,4,4".
        List<String> histories = getList("DATABASE_VERSION_HISTORIES");
        histories.add(String.valueOf(version));
        setList("DATABASE_VERSION_HISTORIES", histories);
        // The history and the version are written by two separate applies rather than one edit,
        // and the history is written first.
        prefs().edit().putInt("BUILT_IN_DATABASE_VERSION", version).apply();
    }

    public static String getVersionHistories() {
        return getString("DATABASE_VERSION_HISTORIES", "");
    }

    public static String getSavedVersion() {
        return getString("SAVED_VERSION", "");
    }

    public static String getLatestVersion() {
        return getString("LATEST_VERSION", "");
    }

    /** One id per install, made on first use. */
    public static synchronized String getLaunchId(Context context) {
        // The method is synchronized on the class, so two threads reading the id for the first
        // time cannot each create and store a different UUID; the second sees the first one's
        // value in memory.
        String id = getString("LAUNCH_ID", "");
        if (TextUtils.isEmpty(id)) {
            // A random version 4 UUID; it persists until clearAll or app data is removed, after
            // which a new one is made.
            id = UUID.randomUUID().toString();
            setString("LAUNCH_ID", id);
        }
        return id;
    }

    public static void setLaunchSetting(String setting) {
        setString("LAUNCH_SETTING", setting);
    }

    public static void setServerConfig(String config) {
        setString("SERVER_CONFIG", config);
    }

    public static String getInitUrl() {
        return getString("INIT_URL", "");
    }

    public static void setInitUrl(String url) {
        setString("INIT_URL", url);
    }

    public static String getPreviousServer() {
        return getString("PREVIOUS_SERVER", "");
    }

    public static void setPreviousServer(String server) {
        setString("PREVIOUS_SERVER", server);
    }

    public static String getPreviousBrandId() {
        return getString("PREVIOUS_BRAND_ID", "");
    }

    public static void setPreviousBrandId(String brandId) {
        setString("PREVIOUS_BRAND_ID", brandId);
    }

    public static int getNativeAdCacheHours() {
        return prefs().getInt("NATIVE_AD_CACHE_HOURS", 0);
    }

    public static int getCameraMaxResolution(int defValue) {
        return prefs().getInt("CAMERA_MAX_RESOLUTION", defValue);
    }

    public static void saveAdvertisingId(String adId) {
        setString("ADVERTISING_ID", adId);
    }

    public static String getAdvertisingId() {
        return getString("ADVERTISING_ID", "");
    }

    public static String getRequester() {
        return getString("REQUESTER", "");
    }

    // ---- region and locale ----

    public static String getCountryCode() {
        return getString("COUNTRY_CODE", "");
    }

    public static String getLocaleCode() {
        return getString("LOCALE_CODE", "");
    }

    public static void setLocaleCode(String localeCode) {
        setString("LOCALE_CODE", localeCode);
    }

    public static String getBeautyCircleRegion() {
        return getString("BEAUTY_CIRCLE_REGION", "");
    }

    // ---- location ----

    public static boolean isLocationEnabled() {
        return getBoolean("LOCATION_GRANTED", false);
    }

    public static void setLocationGranted(boolean granted) {
        setBoolean("LOCATION_GRANTED", granted);
    }

    public static boolean isSaveLocationEnabled() {
        // Saving the location needs both flags: SAVE_LOCATION defaults to true, but it counts only
        // while LOCATION_GRANTED is true, so with no grant this is false whatever SAVE_LOCATION
        // holds.
        return isLocationEnabled() && getBoolean("SAVE_LOCATION", true);
    }

    // ---- SKU modes ----

    public static boolean isColorPickerMode() {
        return getBoolean("COLOR_PICKER_MODE", false);
    }

    public static void setColorPickerMode(boolean on) {
        setBoolean("COLOR_PICKER_MODE", on);
    }

    public static boolean isSkuTagMode() {
        return getBoolean("SKU_TAG_MODE", false);
    }

    public static void setSkuTagMode(boolean on) {
        setBoolean("SKU_TAG_MODE", on);
    }

    public static String getSkuTag() {
        return getString("SKU_TAG", "");
    }

    public static void setSkuTag(String tag) {
        setString("SKU_TAG", tag);
    }

    public static void setDefaultSkuMode(boolean on) {
        setBoolean("DEFAULT_SKU_MODE", on);
    }

    public static List<String> getTriedLookGuids() {
        return getList("TRIED_LOOK_GUIDS");
    }

    public static void setTriedLookGuids(List<String> guids) {
        setList("TRIED_LOOK_GUIDS", guids);
    }

    public static List<String> getTriedSkuGuids() {
        return getList("TRIED_SKU_GUIDS");
    }

    public static void setTriedSkuGuids(List<String> guids) {
        setList("TRIED_SKU_GUIDS", guids);
    }

    // ---- one-on-one reminders and consultation times ----

    public static Set<String> getRemindBrandIds() {
        // Wrapping the list in a HashSet drops repeated ids, so a stored "a,b,a" reads back as the
        // set {a, b}.
        return new HashSet<>(getList("REMIND_BRAND_IDS"));
    }

    public static void setRemindBrandIds(Set<String> brandIds) {
        // The ids are joined in the set's iteration order, which for a HashSet is unspecified, so
        // the stored order can vary between writes of the same set.
        setList("REMIND_BRAND_IDS", brandIds);
    }

    public static boolean isDefaultBrandRemindPending() {
        // Defaults to true, so a reminder counts as pending until it is explicitly cleared.
        return getBoolean("DEFAULT_BRAND_REMIND_PENDING", true);
    }

    public static void setDefaultBrandRemindPending(boolean pending) {
        setBoolean("DEFAULT_BRAND_REMIND_PENDING", pending);
    }

    public static long getConsultationStartTime() {
        return getLong("CONSULTATION_START_TIME", 0L);
    }

    public static void setConsultationStartTime(long time) {
        setLong("CONSULTATION_START_TIME", time);
    }

    /** How far the server's clock is ahead of the device's, in ms (0 until the server told its time). */
    public static long getConsultationTimeOffset() {
        return getLong("CONSULTATION_TIME_OFFSET", 0L);
    }

    public static void setConsultationTimeOffset(long offset) {
        setLong("CONSULTATION_TIME_OFFSET", offset);
    }

    // ---- quick launch ----

    public static boolean isQuickLaunchEnabled() {
        return QuickLaunchState.isQuickLaunchEnabled();
    }

    public static boolean isBenchmarkDone() {
        return QuickLaunchSettings.isBenchmarkDone();
    }

    /** Stores the quick-launch settings the server sent; an empty value leaves quick launch off. */
    public static void setQuickLaunchInfo(String info) {
        // A null info is stored as "", the same value an unset key reads back as.
        setString("QUICK_LAUNCH_INFO", info == null ? "" : info);
        // Every call marks the quick-launch state stale, whether or not the info changed; the two
        // writes are separate applies.
        setBoolean(QuickLaunchState.KEY_NEEDS_UPDATE, true);
    }

    /**
     * The state of the quick-launch (brand consultation) mode and the brand files it downloaded.
     */
    public static final class QuickLaunchState {
        /**
         * These keys are package-visible so the outer class can set the stale flag without going
         * through this class.
         */
        static final String KEY_ENABLED = "QUICK_LAUNCH_ENABLED";
        static final String KEY_CONSULTATION = "QUICK_LAUNCH_CONSULTATION";
        static final String KEY_NEEDS_UPDATE = "QUICK_LAUNCH_NEEDS_UPDATE";

        private QuickLaunchState() {
        }

        public static boolean isEnabled() {
            return getBoolean(KEY_ENABLED, false);
        }

        public static boolean isQuickLaunchEnabled() {
            return isEnabled();
        }

        public static boolean isConsultationEnabled() {
            // The consultation flag counts only while quick launch is enabled: with
            // KEY_CONSULTATION true but KEY_ENABLED false, this returns false.
            return isEnabled() && getBoolean(KEY_CONSULTATION, false);
        }

        public static boolean isConsultationMode() {
            return isConsultationEnabled();
        }

        public static boolean isHidden() {
            // Like isPromoHidden below, hiding applies only in quick-launch mode; when the mode is
            // off both read false whatever their flag holds.
            return isEnabled() && getBoolean("QUICK_LAUNCH_HIDDEN", false);
        }

        public static boolean isPromoHidden() {
            return isEnabled() && getBoolean("QUICK_LAUNCH_PROMO_HIDDEN", false);
        }

        public static boolean isLogEnabled() {
            // Unlike the flags around it, this one and isTutorialShown are read whether or not
            // quick launch is enabled.
            return getBoolean("QUICK_LAUNCH_LOG_ENABLED", false);
        }

        public static boolean isCollageEnabled() {
            // Reversed gating: with quick launch off the collage is always enabled; with it on,
            // the collage follows its own flag, which defaults to false, so enabling quick launch
            // turns the collage off until that flag is set.
            return !isEnabled() || getBoolean("QUICK_LAUNCH_COLLAGE_ENABLED", false);
        }

        public static boolean isTutorialShown() {
            return getBoolean("QUICK_LAUNCH_TUTORIAL_SHOWN", false);
        }

        public static boolean needsUpdate() {
            return getBoolean(KEY_NEEDS_UPDATE, false);
        }

        /** Marks the stored state stale, so that the next launch fetches it again. */
        public static void invalidate() {
            setBoolean(KEY_NEEDS_UPDATE, true);
        }

        /** The brand's files have all been fetched again (the state is no longer stale). */
        public static void markUpdated() {
            setBoolean(KEY_NEEDS_UPDATE, false);
        }

        /**
         * Quick launch runs for the brand from now on, as a consultation when asked; the brand's
         * files are stale until they are fetched for it.
         */
        public static void enterBrandMode(String brandId, boolean consultation) {
            // The four writes are separate applies, so a reader on another thread may briefly see
            // the mode enabled before the brand id is stored.
            setBoolean(KEY_ENABLED, true);
            setBoolean(KEY_CONSULTATION, consultation);
            setString("QUICK_LAUNCH_BRAND_ID", brandId);
            // Marking the state stale after switching brand makes needsUpdate return true until
            // markUpdated is called.
            invalidate();
        }

        public static String getBrandId() {
            return getString("QUICK_LAUNCH_BRAND_ID", "");
        }

        /** The language the quick-launch (brand) mode shows the app in: the stored locale code. */
        public static String getLanguage() {
            // Shares the LOCALE_CODE key with the outer getLocaleCode, so setLocaleCode changes
            // the language in both places.
            return getLocaleCode();
        }

        /** The key the cached item lists of the current state are stored under. */
        public static String getCurrentState() {
            // With quick launch on for brand "abc" this returns "quick_launch_abc"; enabled with
            // no brand id stored it returns "quick_launch_"; disabled it returns "default" even if
            // a brand id is still stored.
            return isEnabled() ? "quick_launch_" + getBrandId() : "default";
        }

        public static String getAiRecommendSku() {
            return getString("QUICK_LAUNCH_AI_RECOMMEND_SKU", "");
        }

        public static long getConsultationExpiredTime() {
            return getLong("CONSULTATION_EXPIRED_TIME", 0L);
        }

        public static void setConsultationExpiredTime(long time) {
            setLong("CONSULTATION_EXPIRED_TIME", time);
        }

        public static String getWatermarkPath() {
            return getString("BRAND_WATERMARK_PATH", "");
        }

        public static void storeWatermarkPath(String path) {
            setString("BRAND_WATERMARK_PATH", path);
        }

        public static String getBrandWatermarkUri() {
            // Reads the same key as getWatermarkPath; storeWatermarkPath sets both.
            return getWatermarkPath();
        }

        public static String getStoredFilterPath() {
            return getString("CONSULTATION_FILTER_PATH", "");
        }

        public static void storeFilterPath(String path) {
            setString("CONSULTATION_FILTER_PATH", path);
        }

        public static void clearStoredFilterPath() {
            prefs().edit().remove("CONSULTATION_FILTER_PATH").apply();
        }

        public static String getCoBrandingLogoPath() {
            return getString("CO_BRANDING_LOGO_PATH", "");
        }

        public static void storeCoBrandingLogoPath(String path) {
            setString("CO_BRANDING_LOGO_PATH", path);
        }

        public static String getCustomerLogoMap() {
            return getString("CONSULTATION_CUSTOMER_LOGO_MAP", "");
        }

        public static void setCustomerLogoMap(String encoded) {
            setString("CONSULTATION_CUSTOMER_LOGO_MAP", encoded);
        }

        public static String getCustomerLogoSetting() {
            // Reads the same key as getCustomerLogoMap, which setCustomerLogoMap writes.
            return getCustomerLogoMap();
        }

        public static String getSkuSeriesLogoMap() {
            return getString("CONSULTATION_SKU_SERIES_LOGO_MAP", "");
        }

        public static void setSkuSeriesLogoMap(String encoded) {
            setString("CONSULTATION_SKU_SERIES_LOGO_MAP", encoded);
        }

        public static String getSkuSeriesLogoSetting() {
            return getSkuSeriesLogoMap();
        }

        /**
         * Both this and getSkuSeriesLogoSetting read the key that setSkuSeriesLogoMap writes.
         */
        public static String getSkuSeriesLocalPathMap() {
            return getSkuSeriesLogoMap();
        }

        /**
         * Writes its own key, separate from the one setSkuSeriesLogoMap writes and the getters
         * above read.
         */
        public static void setSeriesLogoMap(String encoded) {
            setString("CONSULTATION_SKU_SERIES_IMAGE_URL_MAP", encoded);
        }

        // Where the brand's web pages (QR code, share, ibon, expired brand, virtual try-on filter),
        // downloaded for offline use, were saved; "" when they were not.
        public static String getQrCodePagePath() {
            return getString("QR_CODE_PAGE_PATH", "");
        }

        public static void setQrCodePagePath(String path) {
            setString("QR_CODE_PAGE_PATH", path);
        }

        public static void clearQrCodePagePath() {
            // Removing the key rather than storing "" gives the same result for the getter, which
            // falls back to "" either way; the other clear methods below work the same way.
            prefs().edit().remove("QR_CODE_PAGE_PATH").apply();
        }

        public static String getSharePagePath() {
            return getString("SHARE_PAGE_PATH", "");
        }

        public static void setSharePagePath(String path) {
            setString("SHARE_PAGE_PATH", path);
        }

        public static void clearSharePagePath() {
            prefs().edit().remove("SHARE_PAGE_PATH").apply();
        }

        public static String getIbonPagePath() {
            return getString("IBON_PAGE_PATH", "");
        }

        public static void setIbonPagePath(String path) {
            setString("IBON_PAGE_PATH", path);
        }

        public static void clearIbonPagePath() {
            prefs().edit().remove("IBON_PAGE_PATH").apply();
        }

        public static String getExpiredBrandPagePath() {
            return getString("EXPIRED_BRAND_PAGE_PATH", "");
        }

        public static void setExpiredBrandPagePath(String path) {
            setString("EXPIRED_BRAND_PAGE_PATH", path);
        }

        public static void clearExpiredBrandPagePath() {
            prefs().edit().remove("EXPIRED_BRAND_PAGE_PATH").apply();
        }

        public static String getVirtualTryonFilterPagePath() {
            return getString("VIRTUAL_TRYON_FILTER_PAGE_PATH", "");
        }

        public static void setVirtualTryonFilterPagePath(String path) {
            setString("VIRTUAL_TRYON_FILTER_PAGE_PATH", path);
        }

        public static void clearVirtualTryonFilterPagePath() {
            prefs().edit().remove("VIRTUAL_TRYON_FILTER_PAGE_PATH").apply();
        }

        /** Where the brand's promotion page of the name was saved; "" when it was not. */
        public static String getPromotionPagePath(String pageName) {
            // Each page name gets its own key, for example "banner" maps to
            // PROMOTION_PAGE_PATH_banner; a null name yields the key PROMOTION_PAGE_PATH_null by
            // Java string concatenation.
            return getString("PROMOTION_PAGE_PATH_" + pageName, "");
        }

        public static void setPromotionPagePath(String pageName, String path) {
            setString("PROMOTION_PAGE_PATH_" + pageName, path);
        }

        public static void clearPromotionPagePath(String pageName) {
            // Only the named page's entry is removed; entries for other names remain until they
            // are cleared one by one or clearAll runs.
            prefs().edit().remove("PROMOTION_PAGE_PATH_" + pageName).apply();
        }
    }

    /** The consultation session now running, if any. */
    public static final class Session {
        private Session() {
        }

        public static boolean isActive() {
            // A session counts as active only while quick launch is enabled and the consultation
            // flag is set.
            return QuickLaunchState.isConsultationEnabled();
        }

        public static String getRegion() {
            return getString("SESSION_REGION", "");
        }
    }

    public static final class ConsultationSettings {
        private ConsultationSettings() {
        }

        public static boolean isEnabled() {
            // Same test as Session.isActive; both delegate to
            // QuickLaunchState.isConsultationEnabled.
            return QuickLaunchState.isConsultationEnabled();
        }
    }

    public static final class CameraSettings {
        private CameraSettings() {
        }

        public static boolean isFastCameraDisabled() {
            return getBoolean("FAST_CAMERA_DISABLED", false);
        }
    }

    /** The camera benchmark: its result, whether it ran, and the report still to send. */
    public static final class QuickLaunchSettings {
        private static final String KEY_BENCHMARKED = "BENCHMARK_DONE";
        private static final String KEY_PENDING_RESULT = "BENCHMARK_PENDING_RESULT";
        private static final String KEY_REPORT_PENDING = "BENCHMARK_REPORT_PENDING";

        private QuickLaunchSettings() {
        }

        public static boolean isBenchmarkDone() {
            // The outer isBenchmarkDone and the isBenchmarked and isBenchmarkFinished aliases
            // below all read this one flag.
            return getBoolean(KEY_BENCHMARKED, false);
        }

        public static boolean isBenchmarked() {
            return isBenchmarkDone();
        }

        public static boolean isBenchmarkFinished() {
            return isBenchmarkDone();
        }

        public static boolean isGpuBenchmarked() {
            // Derived from the stored GPU frame rate rather than its own flag: it stays false
            // while the rate is the default 0 and becomes true once saveBenchmark or setBenchmark
            // stores a positive rate, for example 24.5.
            return getGpuFps() > 0;
        }

        /** Marks the benchmark done, with its result and report pending until they are read. */
        public static void setBenchmarked() {
            // All three flags go into one edit, so no reader sees the benchmark done without its
            // result and report marked pending as well.
            prefs().edit().putBoolean(KEY_BENCHMARKED, true)
                    .putBoolean(KEY_PENDING_RESULT, true)
                    .putBoolean(KEY_REPORT_PENDING, true)
                    .apply();
        }

        public static boolean hasPendingResult() {
            return getBoolean(KEY_PENDING_RESULT, false);
        }

        public static void clearPendingResult() {
            // Clears only the result flag; the report flag stays set until clearReportPending, so
            // the two are consumed independently.
            setBoolean(KEY_PENDING_RESULT, false);
        }

        public static boolean isReportPending() {
            return getBoolean(KEY_REPORT_PENDING, false);
        }

        public static void clearReportPending() {
            setBoolean(KEY_REPORT_PENDING, false);
        }

        public static boolean isCloudBenchmarkApplied() {
            return getBoolean("CLOUD_BENCHMARK_APPLIED", false);
        }

        public static void setCloudBenchmarkApplied() {
            setBoolean("CLOUD_BENCHMARK_APPLIED", true);
        }

        public static float getCpuFps() {
            // The frame-rate getters return 0 until a benchmark has stored a value.
            return prefs().getFloat("BENCHMARK_CPU_FPS", 0F);
        }

        public static void saveCpuFps(float fps) {
            prefs().edit().putFloat("BENCHMARK_CPU_FPS", fps).apply();
        }

        public static float getGpuFps() {
            return prefs().getFloat("BENCHMARK_GPU_FPS", 0F);
        }

        public static float getGpuScore() {
            return prefs().getFloat("BENCHMARK_GPU_SCORE", 0F);
        }

        public static float getCpuBenchmark() {
            return getCpuFps();
        }

        public static float getGpuBenchmark() {
            return getGpuFps();
        }

        public static void saveBenchmark(float cpuFps, float gpuFps, int bitRate) {
            // Writes both frame rates and the bit rate in one edit; the preview size is not
            // touched here, unlike setBenchmark.
            prefs().edit().putFloat("BENCHMARK_CPU_FPS", cpuFps)
                    .putFloat("BENCHMARK_GPU_FPS", gpuFps)
                    .putInt("BENCHMARK_BIT_RATE", bitRate)
                    .apply();
        }

        /** A benchmark's outcome: its frame rates, and its screen size as the live cameras' preview limit. */
        public static void setBenchmark(android.util.Size screenSize, float cpuFps, float gpuFps) {
            // Stores the screen size under the same width and height keys that setMaxPreviewSize
            // and setScreenSize write, so whichever of the three runs last decides the limit.
            prefs().edit().putFloat("BENCHMARK_CPU_FPS", cpuFps)
                    .putFloat("BENCHMARK_GPU_FPS", gpuFps)
                    .putInt("MAX_PREVIEW_WIDTH", screenSize.getWidth())
                    .putInt("MAX_PREVIEW_HEIGHT", screenSize.getHeight())
                    .apply();
        }

        public static void setMaxPreviewSize(w.Size2 size) {
            prefs().edit().putInt("MAX_PREVIEW_WIDTH", size.getWidth())
                    .putInt("MAX_PREVIEW_HEIGHT", size.getHeight())
                    .apply();
        }

        /** The largest preview the live cameras choose (its area); 1280x720 until a benchmark sets it. */
        public static w.Size2 getMaxPreviewSize() {
            // Width and height are read separately, each falling back on its own default, so with
            // neither stored the result is 1280 by 720.
            return new w.Size2(prefs().getInt("MAX_PREVIEW_WIDTH", 1280), prefs().getInt("MAX_PREVIEW_HEIGHT", 720));
        }

        /** The benchmark's screen size, the live camera's preview limit (the max preview size). */
        public static void setScreenSize(android.util.Size size) {
            prefs().edit().putInt("MAX_PREVIEW_WIDTH", size.getWidth())
                    .putInt("MAX_PREVIEW_HEIGHT", size.getHeight())
                    .apply();
        }

        public static android.util.Size getScreenSize() {
            // Reads the same two keys as getMaxPreviewSize with the same 1280 by 720 defaults,
            // returned as an android.util.Size.
            return new android.util.Size(prefs().getInt("MAX_PREVIEW_WIDTH", 1280), prefs().getInt("MAX_PREVIEW_HEIGHT", 720));
        }

        public static void saveBitRate(int bitRate) {
            // Writes the same key that saveBenchmark writes for the bit rate.
            prefs().edit().putInt("BENCHMARK_BIT_RATE", bitRate).apply();
        }

        public static String getBenchmarkLevel() {
            return getString("BENCHMARK_LEVEL", "");
        }

        public static String getBenchmarkResult() {
            return getString("BENCHMARK_RESULT", "");
        }

        public static String getBenchmarkDetail() {
            return getString("BENCHMARK_DETAIL", "");
        }

        public static long getBenchmarkDuration() {
            return getLong("BENCHMARK_DURATION", 0L);
        }

        public static String getResultCategory() {
            return getString("BENCHMARK_RESULT_CATEGORY", "");
        }

        public static String getResultDetail() {
            return getString("BENCHMARK_RESULT_DETAIL", "");
        }

        public static void saveSource(String source) {
            setString("BENCHMARK_SOURCE", source);
        }

        public static void setBenchmarkSource(String source) {
            // Stores under the same key as saveSource.
            saveSource(source);
        }

        public static void setPresetKey(String key) {
            setString("BENCHMARK_PRESET_KEY", key);
        }

        public static void setFrontSetting(String setting) {
            setString("BENCHMARK_FRONT_SETTING", setting);
        }

        public static void setBackSetting(String setting) {
            setString("BENCHMARK_BACK_SETTING", setting);
        }

        public static void setFrontCameraProfile(String profile) {
            setString("BENCHMARK_FRONT_PROFILE", profile);
        }

        public static void setBackCameraProfile(String profile) {
            setString("BENCHMARK_BACK_PROFILE", profile);
        }

        public static float getFrontCameraMegaPixel() {
            return prefs().getFloat("FRONT_CAMERA_MEGA_PIXEL", 0F);
        }

        public static float getBackCameraMegaPixel() {
            return prefs().getFloat("BACK_CAMERA_MEGA_PIXEL", 0F);
        }

        public static float getTargetAspectRatio() {
            return prefs().getFloat("TARGET_ASPECT_RATIO", 0F);
        }

        /** Writes the values set above at once. */
        public static void commit() {
            // Opens a new editor and commits it synchronously on the calling thread, returning
            // once the disk write has finished, unlike the apply calls used elsewhere in this
            // file.
            prefs().edit().commit();
        }
    }
}
