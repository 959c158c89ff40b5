/*
 * Stores the app's settings, counters and one-time flags in one private SharedPreferences file,
 * one key per value. Every accessor reaches the store through prefs(), and most setters write with
 * apply(), which updates the in-memory copy at once and the disk later. removeNow and
 * removeAllKeysCommit use commit() to block until the write ends. Lists are kept as one
 * comma-joined string, read by getList and written by setList. Several getters and setters are
 * second names for the same key, so renaming a key string means changing every accessor that
 * spells it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pf.common.utility.PreferencesWrapper;
import com.torletro.clgpuimage.IBeautyFilter2;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.abtest.ABTestController;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.DeviceInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.PhotoQuality;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;

/**
 * The app's general settings and flags, kept in one SharedPreferences file. The static getters and
 * setters read and write a key each; getInstance() gives the same store for removing key sets.
 */
public final class PreferenceHelper {

    /**
     * The file name; NewBadgeState keeps its badges in a separate file, so clearAll here leaves
     * those untouched.
     */
    static final String NAME = "YMK_PREFERENCE";
    /**
     * Used by getList, setList and getPrefQueue; a stored value that itself holds a comma comes
     * back from getList as two entries.
     */
    private static final String LIST_SEPARATOR = ",";

    /**
     * The JVM initialises this holder class only on the first getInstance() call, and does it
     * once, so the single instance is created lazily without locking.
     */
    private static final class Holder {
        private static final PreferenceHelper INSTANCE = new PreferenceHelper();
    }

    private PreferenceHelper() {
    }

    public static PreferenceHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Looked up on each call; Android returns the same SharedPreferences object for the same name
     * within a process, so all accessors share one in-memory copy.
     */
    private static SharedPreferences prefs() {
        return Globals.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The same store, for the classes that copy keys out of it. */
    public static PreferencesWrapper getPreferences() {
        // A new wrapper object on each call, named for the same file as prefs().
        return new PreferencesWrapper(NAME);
    }

    /** Removes the keys, written in the background. */
    public void removeKeys(Iterable<String> keys) {
        // One editor for all keys, so the removals are applied together as one batch.
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // Readers see the keys gone as soon as apply() returns; the disk write finishes later in
        // the background.
        editor.apply();
    }

    public void removeKeys(String... keys) {
        // Wraps the array as a list view and takes the batched path above.
        removeKeys(Arrays.asList(keys));
    }

    /** Removes the keys and returns once they are written. */
    public boolean removeAllKeysCommit(Iterable<String> keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // Blocks until the write ends and returns false when it could not be written.
        return editor.commit();
    }

    // ---- plain values by key ----

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        // The boolean setters below all funnel through here, so each one writes with apply().
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        // Writes the same key as setBoolean.
        setBoolean(key, value);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** The live category last shown, by its name (LiveCategory.name(); toString is shared by HAIR and HAIR_COLOR). */
    public static void setLastLiveCategory(LiveCategoryCtrl.LiveCategory category) {
        setString("LAST_LIVE_CATEGORY", category.name());
    }

    /** The live category last shown; NONE when none was. */
    public static LiveCategoryCtrl.LiveCategory getLastLiveCategory() {
        // valueOf throws IllegalArgumentException if the stored text names no constant, so the key
        // must only ever hold a name() written by setLastLiveCategory.
        return LiveCategoryCtrl.LiveCategory.valueOf(getString("LAST_LIVE_CATEGORY", LiveCategoryCtrl.LiveCategory.NONE.name()));
    }

    /** The photo output quality chosen; NORMAL when none was. */
    public static PhotoQuality getPhotoQuality() {
        // Like the live category, the stored text must be a constant's name(); any other text
        // makes valueOf throw.
        return PhotoQuality.valueOf(getString("PHOTO_QUALITY", PhotoQuality.NORMAL.name()));
    }

    public static void setPhotoQuality(PhotoQuality quality) {
        setString("PHOTO_QUALITY", quality.name());
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply() keeps writes in call order, so a read right after sees this value even before it
        // reaches disk.
        prefs().edit().putInt(key, value).apply();
    }

    /** Adds one to the stored value (defValue when absent) and returns the new value. */
    public static int incrementInt(String key, int defValue) {
        // Reads, adds one and writes in two steps; with the key absent and defValue 0, it stores 1
        // and returns 1.
        int value = getInt(key, defValue) + 1;
        putInt(key, value);
        return value;
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    public static void put(String key, float value) {
        // Stores a float; getFloat must read this key, since SharedPreferences throws
        // ClassCastException when a key is read as another type.
        prefs().edit().putFloat(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /** Removes the key and returns once it is written. */
    public static boolean removeNow(String key) {
        // Unlike remove(), blocks until the removal is on disk and returns whether it was written.
        return prefs().edit().remove(key).commit();
    }

    public static void clearAll() {
        // Removes every key in this file, flags and counters of all sections alike.
        prefs().edit().clear().apply();
    }

    private static List<String> getList(String key) {
        String joined = getString(key, "");
        // An absent or empty value becomes an empty list rather than one empty entry.
        if (TextUtils.isEmpty(joined)) {
            return new ArrayList<>();
        }
        // split drops trailing empty strings, so "a,b," gives [a, b] but ",a" gives ["", a]; the
        // copy is a mutable ArrayList, which removeCollection edits in place.
        return new ArrayList<>(Arrays.asList(joined.split(LIST_SEPARATOR)));
    }

    private static void setList(String key, Iterable<String> values) {
        // A null list is stored as the empty string, which getList reads back as an empty list;
        // [x, y] is stored as "x,y".
        setString(key, values == null ? "" : TextUtils.join(LIST_SEPARATOR, values));
    }

    // ---- banners ----

    public static List<String> getShownBannerIds() {
        return getList("SHOWN_BANNER_IDS");
    }

    public static void addShownBannerIds(String[] bannerIds) {
        // The LinkedHashSet keeps stored ids in their first-seen order and drops duplicates:
        // stored "a,b" plus [b, c] writes "a,b,c".
        Set<String> ids = new LinkedHashSet<>(getShownBannerIds());
        Collections.addAll(ids, bannerIds);
        setList("SHOWN_BANNER_IDS", ids);
    }

    public static void clearShownBannerIds() {
        // With the key gone, getShownBannerIds falls back to "" and returns an empty list.
        remove("SHOWN_BANNER_IDS");
    }

    public static boolean isLiveBannerEnabled() {
        return getBoolean("LIVE_BANNER_ENABLED", false);
    }

    public static void setLiveBannerEnabled(boolean enabled) {
        setBoolean("LIVE_BANNER_ENABLED", enabled);
    }

    /** The colour effect (filter) last chosen in the live camera; the original (null) clears it. */
    public static void setColorEffectMode(IBeautyFilter2.EffectMode mode) {
        if (mode != null) {
            setString("COLOR_EFFECT_MODE", mode.name());
        } else {
            remove("COLOR_EFFECT_MODE");
        }
    }

    public static void setLauncherAdUnitId(String adUnitId) {
        setString("LAUNCHER_AD_UNIT_ID", adUnitId);
    }

    // ---- content, categories and templates ----

    public static void removeBeautyCategoryLastModified(String categoryId) {
        // One key per category id string; removing it makes later reads fall back to their
        // default.
        remove("BEAUTY_CATEGORY_LAST_MODIFIED_" + categoryId);
    }

    public static long getBeautyFilmCount(long categoryId, long defValue) {
        return getLong("BEAUTY_FILM_COUNT_" + categoryId, defValue);
    }

    public static void setBeautyFilmCount(long categoryId, long count) {
        // Same key as the getter and as removeBeautyFilmTotalCount, so that removal clears exactly
        // what this stores.
        setLong("BEAUTY_FILM_COUNT_" + categoryId, count);
    }

    public static void removeBeautyFilmTotalCount(long categoryId) {
        remove("BEAUTY_FILM_COUNT_" + categoryId);
    }

    public static int getDefaultCategoryVersion(int defValue) {
        return getInt("DEFAULT_CATEGORY_VERSION", defValue);
    }

    public static void setDefaultCategoryVersion(int version) {
        putInt("DEFAULT_CATEGORY_VERSION", version);
    }

    /** The settings the stored SKU metadata was downloaded with (its languages, comma-separated under "SKU_SETTINGS"). */
    public static DeviceInfo getSkuSettings() {
        String languages = getString("SKU_SETTINGS", "");
        // An empty value gives an empty list; otherwise the list from Arrays.asList is fixed-size,
        // so callers cannot add to or remove from it.
        return new DeviceInfo(TextUtils.isEmpty(languages) ? Collections.<String>emptyList() : Arrays.asList(languages.split(",")));
    }

    public static void setSkuSettings(DeviceInfo deviceInfo) {
        // Writes the comma-joined form that getSkuSettings splits; a language that contains a
        // comma would come back as two.
        setString("SKU_SETTINGS", TextUtils.join(",", deviceInfo.getLanguages()));
    }

    public static float getTemplateVersion(float defValue) {
        return getFloat("TEMPLATE_VERSION", defValue);
    }

    public static void saveTemplateVersion(float version) {
        put("TEMPLATE_VERSION", version);
    }

    public static long getNoticeLastModified(long defValue) {
        // The caller picks the default, so an unset time can be told apart from any stored one.
        return getLong("NOTICE_LAST_MODIFIED", defValue);
    }

    public static void setNoticeLastModified(long time) {
        setLong("NOTICE_LAST_MODIFIED", time);
    }

    public static void setNoticeNewestTime(long time) {
        setLong("NOTICE_NEWEST_TIME", time);
    }

    public static String getHtmlPackUrl() {
        return getString("HTML_PACK_URL", "");
    }

    public static void setHtmlPackUrl(String url) {
        setString("HTML_PACK_URL", url);
    }

    public static String getIbonUrl() {
        return getString("IBON_HTML_PACK_URL", "");
    }

    public static void removeIbonHtmlPackUrl() {
        remove("IBON_HTML_PACK_URL");
    }

    public static List<String> getCollages() {
        return getList("COLLAGES");
    }

    public static void setCollages(List<String> collages) {
        setList("COLLAGES", collages);
    }

    public static void setContentUpdateInfo(String info) {
        setString("CONTENT_UPDATE_INFO", info);
    }

    public static String getContestAccountId() {
        return getString("CONTEST_ACCOUNT_ID", "");
    }

    public static void setContestAccountId(String accountId) {
        setString("CONTEST_ACCOUNT_ID", accountId);
    }

    public static String getInitResponse() {
        // The default is an empty JSON object, so a parser gets a valid object before any answer
        // is stored.
        return getString("INIT_RESPONSE", "{}");
    }

    public static void setInitResponse(String json) {
        setString("INIT_RESPONSE", json);
    }

    public static String getMakeupMetadataMapJson() {
        return getString("MAKEUP_METADATA_MAP_JSON", "");
    }

    public static void setItemMetadataJson(String json) {
        // Writes the key that getMakeupMetadataMapJson reads.
        setString("MAKEUP_METADATA_MAP_JSON", json);
    }

    public static List<String> getInplacePromoteCollections() {
        return getList("INPLACE_PROMOTE_COLLECTIONS");
    }

    public static void setCollectionGuids(List<String> guids) {
        // Writes the key that getInplacePromoteCollections reads.
        setList("INPLACE_PROMOTE_COLLECTIONS", guids);
    }

    public static void removeCollection(String guid) {
        List<String> guids = getInplacePromoteCollections();
        // List.remove takes out only the first match: stored "g1,g2,g1" minus g1 writes "g2,g1";
        // nothing is written when the guid is absent.
        if (guids.remove(guid)) {
            setCollectionGuids(guids);
        }
    }

    public static String getRecentShopItemIds() {
        // The default is an empty JSON array, so a parser reads no ids before any are stored.
        return getString("RECENT_SHOP_ITEM_IDS", "[]");
    }

    public static void setRecentShopItemIds(String json) {
        setString("RECENT_SHOP_ITEM_IDS", json);
    }

    public static String getRegion() {
        return getString("REGION", "");
    }

    // ---- logos ----

    public static String getCustomerLogoLocalPathMap() {
        return getString("CUSTOMER_LOGO_LOCAL_PATH_MAP", "");
    }

    public static void setCustomerLogoLocalPathMap(String encoded) {
        setString("CUSTOMER_LOGO_LOCAL_PATH_MAP", encoded);
    }

    public static String getSkuSeriesLocalPathMap() {
        return getString("SKU_SERIES_LOCAL_PATH_MAP", "");
    }

    public static void setSkuSeriesLocalPathMap(String encoded) {
        setString("SKU_SERIES_LOCAL_PATH_MAP", encoded);
    }

    public static String getSkuSeriesImageUrlMap() {
        return getString("SKU_SERIES_IMAGE_URL_MAP", "");
    }

    public static void setSeriesLogoMap(String encoded) {
        // Writes the key that getSkuSeriesImageUrlMap reads.
        setString("SKU_SERIES_IMAGE_URL_MAP", encoded);
    }

    // ---- launch, rating and notices ----

    public static String getLastLaunchTime() {
        return getString("LAST_LAUNCH_TIME", "");
    }

    public static void setLaunchCount(int count) {
        putInt("LAUNCH_COUNT", count);
    }

    public static void setRateUsShown() {
        setBoolean("HAS_SHOWN_RATE_US", true);
    }

    public static void resetRateUsTimer() {
        // Stores the wall-clock time in milliseconds, restarting the count from now.
        setLong("RATE_US_TIMER_START", System.currentTimeMillis());
    }

    public static void setRated(boolean rated) {
        setBoolean("HAS_RATE_THIS_APP", rated);
    }

    public static long getUpgradeNoticeCount() {
        return getLong("UPGRADE_NOTICE_COUNT", 0L);
    }

    public static void increaseUpgradeNoticeCount() {
        // Starts from the getter's default of 0, so the first call stores 1; read and write are
        // two separate steps.
        setLong("UPGRADE_NOTICE_COUNT", getUpgradeNoticeCount() + 1);
    }

    public static long getUpgradeNoticeTime() {
        return getLong("UPGRADE_NOTICE_TIME", 0L);
    }

    public static void setUpgradeNoticeTime(long time) {
        setLong("UPGRADE_NOTICE_TIME", time);
    }

    public static void setQuickLaunchHintShown(boolean shown) {
        setBoolean("HAS_SHOWN_QUICK_LAUNCH_HINT", shown);
    }

    public static boolean isPushNotificationEnabled() {
        // Defaults to true, so notifications count as on until the user turns them off.
        return getBoolean("PUSH_NOTIFICATION_ENABLED", true);
    }

    public static void setPushNotificationEnabled(boolean enabled) {
        setBoolean("PUSH_NOTIFICATION_ENABLED", enabled);
    }

    public static boolean isNotificationEnabled() {
        // Reads the same key as isPushNotificationEnabled.
        return isPushNotificationEnabled();
    }

    /** The keys of the values written in this run, for diagnostics. */
    public static String getPrefQueue() {
        // getAll() covers every key the file holds at the time of the call, joined with commas in
        // the map's own order.
        return TextUtils.join(LIST_SEPARATOR, prefs().getAll().keySet());
    }

    // ---- export and watermark ----

    public static boolean isWatermarkEnabled() {
        return getBoolean("WATERMARK_ENABLED", true);
    }

    public static int getWatermarkIndex() {
        return getInt("WATERMARK_INDEX", 0);
    }

    public static void setWatermarkIndex(int index) {
        putInt("WATERMARK_INDEX", index);
    }

    public static void markExportStarted() {
        // The flag stays true until markExportFinished; a run that ends between the two leaves it
        // true for the next launch to read.
        setBoolean("IS_EXPORTING", true);
    }

    public static void markExportFinished() {
        setBoolean("IS_EXPORTING", false);
    }

    // ---- camera ----

    public static boolean isCameraFacingBack() {
        // Independent of PIP_CAMERA_FACING_BACK, so the two cameras remember their facing apart.
        return getBoolean("CAMERA_FACING_BACK", false);
    }

    public static void setCameraFacingBack(boolean back) {
        setBoolean("CAMERA_FACING_BACK", back);
    }

    public static boolean isFacingBack() {
        return getBoolean("PIP_CAMERA_FACING_BACK", false);
    }

    public static void saveFacingBack(boolean back) {
        setBoolean("PIP_CAMERA_FACING_BACK", back);
    }

    public static String getFlashMode() {
        // Defaults to the text "off" until a mode is saved.
        return getString("FLASH_MODE", "off");
    }

    public static void saveFlashMode(String mode) {
        setString("FLASH_MODE", mode);
    }

    public static int getTimerSeconds() {
        return getInt("TIMER_SECONDS", 0);
    }

    public static int getTimerSetting() {
        // Reads the same key as getTimerSeconds.
        return getTimerSeconds();
    }

    public static boolean isCountdownSoundEnabled() {
        return getBoolean("COUNTDOWN_SOUND_ENABLED", true);
    }

    public static boolean hasShownSoundWarning() {
        return getBoolean("HAS_SHOWN_SOUND_WARNING", false);
    }

    public static void setSoundWarningShown(boolean shown) {
        setBoolean("HAS_SHOWN_SOUND_WARNING", shown);
    }

    public static boolean hasShownAcneTutorial() {
        return getBoolean("HAS_SHOWN_ACNE_TUTORIAL", false);
    }

    public static void setAcneTutorialShown(boolean shown) {
        setBoolean("HAS_SHOWN_ACNE_TUTORIAL", shown);
    }

    public static void setAiCamFirstUse(boolean firstUse) {
        setBoolean("AI_CAM_FIRST_USE", firstUse);
    }

    public static boolean isSharpenEnabled() {
        return getBoolean("LIVE_SHARPEN_ENABLED", true);
    }

    public static boolean isLiveEnhanceEnabled() {
        return getBoolean("LIVE_ENHANCE_ENABLED", true);
    }

    public static boolean isLiveBeautyEnabled() {
        return getBoolean("LIVE_BEAUTY_ENABLED", true);
    }

    public static boolean isLiveBeautifyEnabled() {
        // Reads the same key as isLiveBeautyEnabled.
        return isLiveBeautyEnabled();
    }

    public static boolean isSkinBeautifyEnabled() {
        return getBoolean("SKIN_BEAUTIFY_ENABLED", true);
    }

    public static boolean isSkinBeautifyOn() {
        // Reads the same key as isSkinBeautifyEnabled.
        return isSkinBeautifyEnabled();
    }

    public static int getLiveSmoothLevel() {
        // The strength getters below default to 50 until a value is stored.
        return getInt("LIVE_SMOOTH_LEVEL", 50);
    }

    public static int getSkinSmoothStrength() {
        return getInt("SKIN_SMOOTH_STRENGTH", 50);
    }

    public static int getSkinToneStrength() {
        return getInt("SKIN_TONE_STRENGTH", 50);
    }

    public static int getFaceReshaperIntensity() {
        return getInt("FACE_RESHAPER_INTENSITY", 50);
    }

    public static int getEyeEnlargerIntensity() {
        return getInt("EYE_ENLARGER_INTENSITY", 50);
    }

    public static boolean hasCustomIntensity() {
        // contains() tells a stored 0 apart from no value, which getCustomIntensity cannot, since
        // it returns 0 in both cases.
        return prefs().contains("CUSTOM_INTENSITY");
    }

    public static int getCustomIntensity() {
        return getInt("CUSTOM_INTENSITY", 0);
    }

    // ---- device ----

    public static boolean isCMDeviceStatusCorrect() {
        return getBoolean("CM_DEVICE_STATUS_CORRECT", true);
    }

    public static void setCMDeviceStatusCorrect(boolean correct) {
        setBoolean("CM_DEVICE_STATUS_CORRECT", correct);
    }

    public static boolean isDeviceTierChecked() {
        return getBoolean("DEVICE_TIER_CHECKED", false);
    }

    public static void setDeviceTierChecked() {
        setBoolean("DEVICE_TIER_CHECKED", true);
    }

    public static boolean isDeviceTierEnabled() {
        return getBoolean("DEVICE_TIER_ENABLED", false);
    }

    public static void setDeviceTierEnabled(boolean enabled) {
        setBoolean("DEVICE_TIER_ENABLED", enabled);
    }

    // ---- badges, red dots and hints ----

    public static boolean isPremiumTabClicked() {
        return getBoolean("PREMIUM_TAB_CLICKED", false);
    }

    public static void setPremiumTabClicked(boolean clicked) {
        setBoolean("PREMIUM_TAB_CLICKED", clicked);
    }

    public static boolean isPremiumNewIconHidden() {
        // Reads the premium tab flag, so clicking the tab also hides its new icon.
        return isPremiumTabClicked();
    }

    public static boolean isLiveBrandIconClicked() {
        return getBoolean("LIVE_BRAND_ICON_CLICKED", false);
    }

    public static void setLiveBrandIconClicked(boolean clicked) {
        setBoolean("LIVE_BRAND_ICON_CLICKED", clicked);
    }

    /** Per feature: whether the brand icon of the feature's live panel was clicked. */
    public static boolean isLiveBrandIconClicked(BeautyMode mode) {
        // One key per beauty mode, independent of the global flag read above.
        return getBoolean("LIVE_BRAND_ICON_CLICKED_" + mode.name(), false);
    }

    public static void setLiveBrandIconClicked(BeautyMode mode, boolean clicked) {
        setBoolean("LIVE_BRAND_ICON_CLICKED_" + mode.name(), clicked);
    }

    public static boolean isLipstickCategoryClicked() {
        return getBoolean("LIPSTICK_CATEGORY_CLICKED", false);
    }

    public static void setLipstickCategoryClicked(boolean clicked) {
        setBoolean("LIPSTICK_CATEGORY_CLICKED", clicked);
    }

    public static int getLipstickCategoryHintCount() {
        return getInt("LIPSTICK_CATEGORY_HINT_COUNT", 0);
    }

    public static void increaseLipstickCategoryHintCount() {
        // Starts from 0, so the first call stores 1; the new count is not returned.
        incrementInt("LIPSTICK_CATEGORY_HINT_COUNT", 0);
    }

    public static boolean hasSeenLiveEyeBrow() {
        return getBoolean("HAS_SEEN_LIVE_EYEBROW", false);
    }

    public static void setSeenLiveEyeBrow() {
        setBoolean("HAS_SEEN_LIVE_EYEBROW", true);
    }

    public static boolean isShowFavoriteLooksRedDot() {
        return getBoolean("SHOW_FAVORITE_LOOKS_RED_DOT", false);
    }

    public static void setShowFavoriteLooksRedDot(boolean show) {
        setBoolean("SHOW_FAVORITE_LOOKS_RED_DOT", show);
    }

    public static void setHasNewFavoriteLooks(boolean hasNew) {
        setBoolean("HAS_NEW_FAVORITE_LOOKS", hasNew);
    }

    public static void setHasFavorite(boolean hasFavorite) {
        setBoolean("HAS_FAVORITE", hasFavorite);
    }

    public static void setFavoriteLookAdded(boolean added) {
        setBoolean("FAVORITE_LOOK_ADDED", added);
    }

    public static void setFavoriteBadgeVisible(boolean visible) {
        setBoolean("FAVORITE_BADGE_VISIBLE", visible);
    }

    /** A new favourite shows the red dot on the looks tab. */
    public static void setFavoriteRedDot(boolean show) {
        // Writes the same key as setShowFavoriteLooksRedDot, which isShowFavoriteLooksRedDot
        // reads.
        setShowFavoriteLooksRedDot(show);
    }

    public static void setLiveFavoriteRedDot(boolean show) {
        setBoolean("LIVE_FAVORITE_RED_DOT", show);
    }

    public static boolean isRemindPopupShown() {
        return getBoolean("REMIND_POPUP_SHOWN", false);
    }

    public static void setRemindPopupShown(boolean shown) {
        setBoolean("REMIND_POPUP_SHOWN", shown);
    }

    public static long getPocBrandClickTime() {
        return getLong("POC_BRAND_CLICK_TIME", 0L);
    }

    public static void setPocBrandClickTime(long time) {
        setLong("POC_BRAND_CLICK_TIME", time);
    }

    // ---- video consultation ----

    public static int getVcEnterCount(long userId) {
        // Counted per user id, so each user's entries start at 0.
        return getInt("VC_ENTER_COUNT_" + userId, 0);
    }

    public static void increaseVcEnterCount(long userId) {
        incrementInt("VC_ENTER_COUNT_" + userId, 0);
    }

    public static boolean hasRecentCallBadge(long userId) {
        return getBoolean("RECENT_CALL_BADGE_" + userId, false);
    }

    public static void setRecentCallBadge(long userId, boolean show) {
        setBoolean("RECENT_CALL_BADGE_" + userId, show);
    }

    public static void setConsultFinished(long accountId, boolean finished) {
        // One key per account id; no getter for it is shown here.
        setBoolean("CONSULT_FINISHED_" + accountId, finished);
    }

    // ---- beauty circle, SKU and skin care flags ----

    public static void setBcTargetAction(String action) {
        setString("BC_TARGET_ACTION", action);
    }

    public static void setBcFeatureRoomActions(List<String> actions) {
        // Joined with commas as setList does; a null list is stored as the empty string.
        setList("BC_FEATURE_ROOM_ACTIONS", actions);
    }

    public static void setBcPageId(String pageId) {
        setString("BC_PAGE_ID", pageId);
    }

    public static void setSkuLaunchFlag(boolean flag) {
        setBoolean("SKU_LAUNCH_FLAG", flag);
    }

    /** The skin care intro choice of the A/B test, UNDEFINED until one is stored. */
    public static ABTestController.ABTestSkinCareIntro getSkinCareIntro() {
        // The default is passed as UNDEFINED's stored value, so fromValue gets it back when
        // nothing is stored.
        return ABTestController.ABTestSkinCareIntro.fromValue(getString("SKIN_CARE_INTRO", ABTestController.ABTestSkinCareIntro.UNDEFINED.getValue()));
    }

    public static void setSkinCareIntro(ABTestController.ABTestSkinCareIntro value) {
        setString("SKIN_CARE_INTRO", value.getValue());
    }

    public static boolean getSkinCareIntroEnableFlag() {
        return getBoolean("SKIN_CARE_INTRO_ENABLE_FLAG", false);
    }

    public static void setSkinCareIntroEnableFlag(boolean enable) {
        setBoolean("SKIN_CARE_INTRO_ENABLE_FLAG", enable);
    }
}
