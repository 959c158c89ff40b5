/*
 * Keeps banner state in one named preferences store: the recorded country and language, per-type
 * result and history JSON strings, per-type last request times, and the default landing brand
 * JSON. Every write is committed at once. Each result or history key is also added to a tracked
 * key set, and clearAll uses that set to remove exactly those entries. Reads are turned into
 * objects by BannerUtils' parse helpers, so callers get parsed responses, banner lists or brand
 * maps rather than raw strings.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner;

import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PreferencesWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent.Banner;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ObjectListResponse;

public class BannerPreferences {
    /**
     * PreferencesHolder is only initialized the first time its field is read, so the store is
     * created lazily on the first call to any method here.
     */
    private static PreferencesWrapper getPreferences() {
        return PreferencesHolder.preferences;
    }

    static void setCountry(String country) {
        getPreferences().putStringAndCommit("CURRENT_COUNTRY", country);
    }
    static String getCountry() {
        return getPreferences().getString("CURRENT_COUNTRY", "");
    }
    static void setLanguage(String lang) {
        getPreferences().putStringAndCommit("CURRENT_LANGUAGE", lang);
    }
    static String getLanguage() {
        return getPreferences().getString("CURRENT_LANGUAGE","");
    }
    /**
     * Only keys recorded by addToKeyList are removed, so the country, language, last request times
     * and default landing brands survive this call. The tracked set is then reset to empty.
     */
    static void clearAll(){
        for (String keyToRemove : getKeyList()) {
            getPreferences().removeAndCommit(keyToRemove);
        }
        getPreferences().putStringSetAndCommit(Key.KEY_ALL_RESULT_AND_HISTORY_LIST, new HashSet<>());
    }

    /**
     * These suffixes are appended to a caller's type, for example "GENERIC_LAUNCHER_BANNER" +
     * RESULT gives "GENERIC_LAUNCHER_BANNER_RESULT".
     */
    public static class Key {
        public static final String KEY_ALL_RESULT_AND_HISTORY_LIST = "KEY_ALL_RESULT_AND_HISTORY_LIST";
        /*package*/ static final String HISTORY = "_HISTORY";
        /*package*/ static final String RESULT = "_RESULT";
        private static final String LAST_REQUEST_TIME = "_LAST_REQUEST_TIME";
    }

    private static class PreferencesHolder {
        static final PreferencesWrapper preferences = new PreferencesWrapper("YOUPERFECT_BANNER");
    }

    /**
     * Saving the same key twice leaves one entry, because the key list is a set.
     */
    private static void addToKeyList(String key) {
        Set<String> allResultList = getKeyList();
        allResultList.add(key);
        getPreferences().putStringSetAndCommit(Key.KEY_ALL_RESULT_AND_HISTORY_LIST, allResultList);
    }

    /**
     * Copies the stored set into a new HashSet so that addToKeyList can add to it without changing
     * the instance the store returned. A missing or empty entry yields a new empty set.
     */
    private static Set<String> getKeyList() {
        Set<String> defSet = new HashSet<>();
        Set<String> tempSet = getPreferences().getStringSet(Key.KEY_ALL_RESULT_AND_HISTORY_LIST, defSet);
        tempSet = CollectionUtils.isEmpty(tempSet) ? defSet : tempSet;
        return Sets.newHashSet(tempSet);
    }

    /**
     * The suffixed key is tracked before its value is written, so clearAll can find it.
     */
    public static void saveResult(String key, String result) {
        key += Key.RESULT;
        addToKeyList(key);
        getPreferences().putStringAndCommit(key, result);
    }

    /**
     * Returns null when nothing is stored under the key or the JSON cannot be parsed.
     */
    static ObjectListResponse getResult(String key) {
        return BannerUtils.parseResponse(getPreferences().getString(key + Key.RESULT,""));
    }

    static void saveHistory(String key, String history) {
        String historyKey = key + Key.HISTORY;
        addToKeyList(historyKey);
        getPreferences().putStringAndCommit(historyKey, history);
    }

    /**
     * Never returns null: a missing or unreadable history comes back as an empty list.
     */
    static ArrayList<Banner> getHistory(String key) {
        return BannerUtils.parseHistory(getPreferences().getString(key + Key.HISTORY, ""));
    }

    /**
     * An empty type is never expired. A type with no stored time reads as 0, which isExpired
     * treats as expired. The period is 86,400,000 ms, which is 24 hours.
     */
    static boolean isRequestExpired(String type) {
        return !TextUtils.isEmpty(type) &&
                BannerUtils.isExpired(getPreferences().getLong(type + Key.LAST_REQUEST_TIME, 0L), 86400000L);
    }

    /**
     * Empty types and negative timestamps are ignored, so a bad value cannot overwrite a valid
     * stored time.
     */
    public static void setLastRequestTime(String type, long timestamp) {
        if (TextUtils.isEmpty(type) || timestamp < 0) {
            return;
        }
        getPreferences().putLongAndCommit(type + Key.LAST_REQUEST_TIME, timestamp);
    }

    /**
     * Stored under the type string "DEFAULT_LANDING_BRAND" and not added to the tracked key list.
     */
    public static void saveDefaultLandingBrands(String data) {
        getPreferences().putStringAndCommit(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), data);
    }

    /**
     * The "{}" default parses to an empty map when nothing has been saved.
     */
    public static Map<String, List<BannerContent.Banner>> getDefaultLandingBrands() {
        return BannerUtils.parseDefaultLandingBrands(getPreferences().getString(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), "{}"));
    }
}
