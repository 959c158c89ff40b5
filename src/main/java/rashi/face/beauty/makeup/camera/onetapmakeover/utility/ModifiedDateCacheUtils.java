/*
 * Caches a JSON document and its last-modified date for each of three status feeds, with each
 * constant in its own preference file named after it. A static flag in a separate file, together
 * with LegacyKeyCleaner, lets callers clear the same key names from the main PreferenceHelper
 * store once and record that they did.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.utility.PreferencesWrapper;

import java.util.List;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

public enum ModifiedDateCacheUtils
{
    LUXURY_STATUS("LuxuryCustomerStatus"),
    CUSTOMER_STATUS("CustomerStatus"),
    BRAND_SKU_STATUS("BrandSkuStatus"),
    ;

    private static final PreferencesWrapper oldKeyPreferences = new PreferencesWrapper("ModifiedDateCacheOldKey");

    private final PreferencesWrapper preferences;
    private final String cachePreferenceKey;
    private final String modifiedDateKay;

    /**
     * For LUXURY_STATUS, the file name and the JSON key are both
     * ModifiedDateCache_LuxuryCustomerStatus, and the date key is
     * LuxuryCustomerStatus_LAST_MODIFIED_DATE.
     */
    ModifiedDateCacheUtils(final String name)
    {
        this.preferences = new PreferencesWrapper("ModifiedDateCache_" + name);
        this.cachePreferenceKey = "ModifiedDateCache_" + name;
        this.modifiedDateKay = name + "_LAST_MODIFIED_DATE";
    }

    public void setLastModifiedDate(final long date)
    {
        this.preferences.putLongAndCommit(this.modifiedDateKay, date);
    }

    public long getLastModifiedDate()
    {
        // Returns 0 when no date has been stored for this feed.
        return this.preferences.getLong(this.modifiedDateKay, 0L);
    }

    public void setCachedJson(final JSONObject jsonObject)
    {
        this.preferences.putStringAndCommit(this.cachePreferenceKey, jsonObject.toString());
    }

    public JSONObject getCachedJson()
    {
        return JsonUtils.parseObject(this.preferences.getString(this.cachePreferenceKey, ""));
    }

    /**
     * Removes the same two keys as removeCacheKey, through removeAllKeys instead of
     * removeAllKeysCommit.
     */
    public void removeModifiedDateKey()
    {
        this.preferences.removeAllKeys(Lists.newArrayList(this.cachePreferenceKey, this.modifiedDateKay));
    }

    public void removeCacheKey()
    {
        this.preferences.removeAllKeysCommit(Lists.newArrayList(this.cachePreferenceKey, this.modifiedDateKay));
    }

    public static boolean isOldKeysRemoved() {
        return oldKeyPreferences.getBoolean("OLD_KEYS_REMOVED", false);
    }

    public static void markOldKeysRemoved() {
        oldKeyPreferences.putBooleanAndCommit("OLD_KEYS_REMOVED", true);
    }

    public static final class LegacyKeyCleaner
    {
        public static void clearLegacyKeys() {
            PreferenceHelper.getInstance().removeAllKeysCommit(legacyPreferenceKeys());
        }

        /**
         * Rebuilds the same six key names the constants use. A new constant would need its name
         * added here too for its keys to be cleared from the main store.
         */
        private static Iterable<String> legacyPreferenceKeys() {
            List<String> keyNameSuffix = ImmutableList.of("LuxuryCustomerStatus", "CustomerStatus", "BrandSkuStatus");
            ImmutableList.Builder<String> builder = ImmutableList.builder();
            for (String key : keyNameSuffix) {
                builder.add("ModifiedDateCache_" + key);
                builder.add(key + "_LAST_MODIFIED_DATE");
            }
            return builder.build();
        }
    }
}
