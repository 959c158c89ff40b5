package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.state;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;

/**
 * The "new" badges, kept across runs: the server's last-modified times of its data, the newest item
 * id of each category and the id the user has seen last, and the items flagged new. A change tells
 * the network manager's listeners.
 */
public final class NewBadgeState {
    private static final String PREFERENCES = "YMK_NEW_BADGE";
    private static final String LAST_MODIFIED = "LAST_MODIFIED_";
    private static final String MAX_ID = "MAX_ID_";
    private static final String VIEWED_ID = "VIEWED_ID_";
    private static final String VIEW_TIME = "VIEW_TIME_";
    private static final String ITEM = "ITEM_";

    /** The server data whose changes raise a badge. */
    public enum BadgeDataType {
        BeautyTip,
        Extra
    }

    /** The pages that show what is new since their badge time. */
    public enum BadgeViewType {
        NoticeView
    }

    /** The entries that carry a badge of their own. */
    public enum BadgeItemType {
        ExtrasItem
    }

    private final NetworkManager2 manager;
    private final SharedPreferences preferences;

    public NewBadgeState(NetworkManager2 manager) {
        this.manager = manager;
        this.preferences = Globals.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The server changed the data of the type at the time given. */
    public void setLastModified(BadgeDataType type, long lastModified) {
        preferences.edit().putLong(LAST_MODIFIED + type.name(), lastModified).apply();
        manager.notifyListeners();
    }

    /**
     * The server changed the data of the type at the time given, under the default category, and
     * each category (by id) at its own time.
     */
    public void setLastModified(BadgeDataType type, long lastModified, long defaultCategoryId, Map<Long, Long> categoryLastModified) {
        SharedPreferences.Editor editor = preferences.edit();
        String prefix = LAST_MODIFIED + type.name() + "_";
        editor.putLong(prefix + defaultCategoryId, lastModified);
        for (Map.Entry<Long, Long> entry : categoryLastModified.entrySet()) {
            editor.putLong(prefix + entry.getKey(), entry.getValue());
        }
        editor.apply();
        manager.notifyListeners();
    }

    /** The status answer's times of the beauty tips and the extras. */
    public void update(ApiResponse status) {
        if (status == null) {
            return;
        }
        setLastModified(BadgeDataType.BeautyTip, status.getSuggestionLastModified());
        setLastModified(BadgeDataType.Extra, status.getExtraLastModified());
    }

    /** The init answer came: the badges are shown again from what is stored. */
    public void updateServerValue(AppUpdateResponse initResponse) {
        manager.notifyListeners();
    }

    /** Flags the items new. */
    public void update(Collection<BadgeItemType> items) {
        SharedPreferences.Editor editor = preferences.edit();
        for (BadgeItemType item : items) {
            editor.putBoolean(ITEM + item.name(), true);
        }
        editor.apply();
        manager.notifyListeners();
    }

    /** The time up to which the page's entries count as seen; 0 before it was ever set. */
    public long getBadgeTime(BadgeViewType type) {
        return preferences.getLong(VIEW_TIME + type.name(), 0L);
    }

    /** The newest item id of each category (of the badge key), from the data just saved. */
    public void updateMaxIds(String key, Map<Long, Long> maxIds) {
        putIds(MAX_ID + key + "_", maxIds);
        manager.notifyListeners();
    }

    /** Takes the ids as the ones seen last in each category (of the badge key). */
    public void put(String key, Map<Long, Long> viewedIds) {
        putIds(VIEWED_ID + key + "_", viewedIds);
        manager.notifyListeners();
    }

    /** The user opened the category: its newest item counts as seen. */
    public void setViewed(String key, long categoryId) {
        long maxId = preferences.getLong(MAX_ID + key + "_" + categoryId, 0L);
        preferences.edit().putLong(VIEWED_ID + key + "_" + categoryId, maxId).apply();
        manager.notifyListeners();
    }

    /** The id of the category's item seen last: newer items show the badge. */
    public long getLastViewedId(String key, long categoryId) {
        return preferences.getLong(VIEWED_ID + key + "_" + categoryId, 0L);
    }

    /** Whether the category (of the badge key) has an item newer than the one seen last. */
    public boolean hasNewItems(String key, long categoryId) {
        return preferences.getLong(MAX_ID + key + "_" + categoryId, 0L) > getLastViewedId(key, categoryId);
    }

    private void putIds(String prefix, Map<Long, Long> ids) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<Long, Long> entry : ids.entrySet()) {
            editor.putLong(prefix + entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
