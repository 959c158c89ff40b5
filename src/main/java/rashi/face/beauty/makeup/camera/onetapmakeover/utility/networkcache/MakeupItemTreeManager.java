/*
 * Keeps a cached makeup catalogue for each display type (All, Edit, Live) and answers queries
 * about its categories and items. Each type has three parts: a category tree, a category status
 * and an mk status. They are read from that type's JSON preference cache when the enum constant is
 * created, held in per-type EnumMaps, and written back together by saveTree. isUpToDate compares
 * the stored versions with remote ones so callers know whether to fetch again. Lookups walk the
 * tree and the status breadth-first and return small CategoryItem or ChildItem records. Every
 * public method is synchronized on the single instance.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pf.common.cache.CacheProviders2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MKCategoryV2Status;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MKCategoryV2Status.CategoryEntry;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MKCategoryV2Status.CategoryMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetTreeResponse.Category;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetTreeResponse.MakeupItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetTreeResponse.Tree;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

public enum MakeupItemTreeManager {

    INSTANCE;

    /**
     * Ties each display type to its own JSON cache. The constructor reads each type's parts from
     * this cache, and saveTree writes them back to it.
     */
    public enum DisplayMakeupType {
        All (CacheProviders.JSONCacheProviders.INSTANCE.fullTree),
        Edit (CacheProviders.JSONCacheProviders.INSTANCE.editTree),
        Live (CacheProviders.JSONCacheProviders.INSTANCE.liveTree),
        ;

        private final CacheProviders2.JsonPreferenceCache mCache;

        DisplayMakeupType(@NonNull CacheProviders2.JsonPreferenceCache cache) {
            mCache = cache;
        }

        public CacheProviders2.JsonPreferenceCache getCache() {
            return mCache;
        }
    }

    /**
     * In each of these three maps, a type with no entry has either never been saved or failed to
     * parse from its cache.
     */
    private final Map<DisplayMakeupType, MKCategoryV2Status> mLocalStatusMap  = new EnumMap<>(DisplayMakeupType.class);
    private final Map<DisplayMakeupType, Tree> mLocalTreeMap       = new EnumMap<>(DisplayMakeupType.class);

    private final Map<DisplayMakeupType, ApiResponse.MkStatus> mMKStatus        = new EnumMap<>(DisplayMakeupType.class);
    /**
     * Maps a category id to the largest mk id found among its items and all nested subcategories.
     * One map is shared by every display type, so a category id that appears in several trees
     * keeps the value from whichever tree was processed last. Entries are only ever added or
     * overwritten.
     */
    private final Map<Long, Long> mCategoryMaxIdMap;

    /**
     * When the status has no entry for the category, mode stays null and available stays false.
     */
    public static class CategoryItem {
        public long id;
        public long value;
        public boolean available;
        public CategoryMode mode;
    }

    /**
     * name carries the makeup item's guid, not a display name.
     */
    public static class ChildItem {
        public long id;
        public String name = "";
        public long value;
    }

    MakeupItemTreeManager() {
        for (DisplayMakeupType type : DisplayMakeupType.values()) {
            // Each parse helper catches every exception and returns null. A missing key or bad
            // JSON therefore leaves that part absent instead of failing construction.
            JSONObject localLast = type.getCache().get();
            MKCategoryV2Status status = parseStatus(localLast);
            if (status != null) {
                mLocalStatusMap.put(type, status);
            }

            Tree tree = parseTree(localLast);
            if (tree != null) {
                mLocalTreeMap.put(type, tree);
            }

            ApiResponse.MkStatus mkStatus = parseMkStatus(localLast);
            if (mkStatus != null) {
                mMKStatus.put(type, mkStatus);
            }
        }

        // Max ids are computed only after all trees are loaded. Types are visited in enum order
        // (All, Edit, Live), so a shared category id ends up with the Live tree's value when Live
        // has it.
        mCategoryMaxIdMap = new HashMap<>();
        for (DisplayMakeupType type : DisplayMakeupType.values()) {
            if (mLocalTreeMap.get(type) != null) {
                initMaxIds(mLocalTreeMap.get(type));
            }
        }
    }

    public synchronized boolean isUpToDate(
            @NonNull DisplayMakeupType type,
            long remoteVersion,
            long mkRemoteVersion) {
        // If any part is missing, the result is false, so a type with partial cached data is
        // treated as stale.
        if (mLocalTreeMap.get(type) == null || mLocalStatusMap.get(type) == null || mMKStatus.get(type) == null) {
            return false;
        }

        // Both versions must be at least the remote ones. Example: local tree 100 with remote 100
        // passes, but local mk 5 with remote 6 fails, so the result is false.
        return (getLocalVersion(type) >= remoteVersion) && (getMkVersion(type) >= mkRemoteVersion);
    }

    private synchronized long getLocalVersion(@NonNull DisplayMakeupType type) {
        MKCategoryV2Status status = mLocalStatusMap.get(type);
        // The category status's last-modified time is what gets compared as the tree version. It
        // is -1 when there is no status.
        return status == null ? -1 : status.getLastModified();
    }

    /**
     * -1 when no mk status is held. isUpToDate has already returned false in that case.
     */
    private synchronized long getMkVersion(@NonNull DisplayMakeupType type) {
        ApiResponse.MkStatus status = mMKStatus.get(type);
        return status == null ? -1 : status.getVersion();
    }

    public synchronized void saveTree(
            @NonNull DisplayMakeupType type,
            @Nullable ApiResponse lastApiResponse,
            @Nullable Tree tree) throws JSONException {
        // A null response clears both statuses as well as any status the response lacks.
        MKCategoryV2Status status = lastApiResponse != null ? lastApiResponse.getCategoryStatus() : null;
        ApiResponse.MkStatus mkStatus = lastApiResponse != null ? lastApiResponse.getMkStatus() : null;

        // A null part removes the old entry instead of keeping it, so memory matches what is
        // written to the cache below.
        if (status != null) {
            mLocalStatusMap.put(type, status);
        } else {
            mLocalStatusMap.remove(type);
        }

        if (tree != null) {
            mLocalTreeMap.put(type, tree);
        } else {
            mLocalTreeMap.remove(type);
        }

        if (mkStatus != null) {
            mMKStatus.put(type, mkStatus);
        } else {
            mMKStatus.remove(type);
        }

        // Ids from the new tree are written into the shared map. Entries for categories that only
        // existed in an earlier tree stay in the map.
        if (mLocalTreeMap.get(type) != null) {
            initMaxIds(mLocalTreeMap.get(type));
        }


        // Absent parts are stored as empty JSON objects, so the saved object always has all three
        // keys. The cache is written only after the in-memory maps are updated.
        JSONObject object = new JSONObject();
        object.put("mk_status", mkStatus != null ? mkStatus.getJson() : new JSONObject());
        object.put("status", status != null ? status.getRawJson() : new JSONObject());
        object.put("tree", tree != null ? tree.getJson() : new JSONObject());
        type.getCache().put(object);
    }

    /**
     * parentId -1 lists the top-level categories. An unknown parent, a missing tree or a missing
     * status gives an empty list, never null.
     */
    public synchronized List<CategoryItem> getItems(
            @NonNull DisplayMakeupType type,
            long parentId) {
        Tree tree = mLocalTreeMap.get(type);
        MKCategoryV2Status status = mLocalStatusMap.get(type);
        if (tree == null || status == null) {
            return new ArrayList<>();
        }

        List<CategoryItem> list = new ArrayList<>();
        // Null when no category has parentId or when the match has no subcategory list.
        List<Category> categories = findChildNodes(tree, parentId);
        if (categories != null) {
            for (int i = 0, ns = categories.size(); i < ns; i++) {
                Category category = categories.get(i);
                if (category == null) {
                    continue;
                }

                CategoryItem item = new CategoryItem();
                item.id = category.getCategoryId();
                item.value = category.getLastModified();

                // The status is searched separately from the tree. A category present in the tree
                // but not in the status is still listed, only without mode and the new flag.
                CategoryEntry entry = findCategory(status, item.id);
                if (entry != null) {
                    item.mode = entry.getMode();
                    item.available = entry.isShowNew();
                }

                list.add(item);
            }
        }

        return list;
    }

    /**
     * Returns null if the tree or status is missing or no category in the tree has this id.
     */
    public synchronized CategoryItem getItem(
            @NonNull DisplayMakeupType type,
            long id) {
        Tree tree = mLocalTreeMap.get(type);
        MKCategoryV2Status status = mLocalStatusMap.get(type);
        if (tree == null || status == null) {
            return null;
        }

        CategoryItem item = null;
        Category category = findNode(tree, id);
        if (category != null) {
            item = new CategoryItem();
            item.id = category.getCategoryId();
            item.value = category.getLastModified();

            CategoryEntry entry = findCategory(status, item.id);
            if (entry != null) {
                item.mode = entry.getMode();
                item.available = entry.isShowNew();
            }
        }

        return item;
    }

    /**
     * Lists only the makeup items held directly by the category, not those in its subcategories.
     * The status must be present even though no status field is read here.
     */
    public synchronized List<ChildItem> getChildren(
            @NonNull DisplayMakeupType type,
            long parentId) {
        Tree tree = mLocalTreeMap.get(type);
        MKCategoryV2Status status = mLocalStatusMap.get(type);
        if (tree == null || status == null) {
            return new ArrayList<>();
        }

        List<ChildItem> list = new ArrayList<>();
        Category category = findNode(tree, parentId);
        if (category != null) {
            List<MakeupItem> children = category.getItems();
            if (children != null && !children.isEmpty()) {
                for (int i = 0, ns = children.size(); i < ns; i++) {
                    MakeupItem node = children.get(i);
                    if (node == null) {
                        continue;
                    }

                    ChildItem item = new ChildItem();
                    item.id = node.getMkId();
                    item.name = node.getGuid();
                    item.value = node.getLastModified();
                    list.add(item);
                }
            }
        }

        return list;
    }

    /**
     * Hands back the shared map itself, not a copy. The lock is held only while the reference is
     * returned.
     */
    public synchronized Map<Long, Long> getCategoryMaxIdMap() {
        return mCategoryMaxIdMap;
    }

    /**
     * Returns the top-level category whose subtree contains id, counting a top-level category as
     * containing itself. Example: top-level 10 → child 12 → child 15 gives 10 for id 15. With no
     * tree, or no match, id is returned unchanged.
     */
    public synchronized long getFirstCategoryId(
            @NonNull DisplayMakeupType type,
            long id) {
        Tree tree = mLocalTreeMap.get(type);
        if (tree == null) {
            return id;
        }
        long ret = id;
        for (Category category : tree.getCategories()) {
            // Each top-level category is searched on its own, so the first top-level in list order
            // whose subtree holds the id wins.
            Category node = searchNodes(Collections.singletonList(category), id);
            if (node != null) {
                ret = category.getCategoryId();
                break;
            }
        }
        return ret;
    }

    private static Category findNode(@NonNull Tree tree, long catId) {
        return searchNodes(tree.getCategories(), catId);
    }

    /**
     * Breadth-first: on duplicate ids, the match closest to the start list wins.
     */
    private static Category searchNodes(@NonNull List<Category> starts, long catId) {
        final Deque<Category> deque = new LinkedList<>(starts);
        while (!deque.isEmpty()) {
            Category node = deque.pollFirst();
            if (node.getCategoryId() == catId) return node;
            List<Category> nonNullSubs = node.getSubCategories();
            if (nonNullSubs != null && !nonNullSubs.isEmpty()) {
                deque.addAll(nonNullSubs);
            }
        }
        return null;
    }

    private static List<Category> findChildNodes(@NonNull Tree tree, long catId) {
        List<Category> list = tree.getCategories();
        // -1 stands for the root level
        if (catId == -1L) {
            return list;
        }

        final Deque<Category> deque = new LinkedList<>(list);
        while (!deque.isEmpty()) {
            Category category = deque.pollFirst();
            if (category == null) {
                continue;
            }
            if (category.getCategoryId() == catId) {
                // May return null when the matched category has no subcategory list.
                return category.getSubCategories();
            }

            List<Category> nonNullSubs = category.getSubCategories();
            if (nonNullSubs != null && !nonNullSubs.isEmpty()) {
                deque.addAll(nonNullSubs);
            }
        }
        return null;
    }

    /**
     * Breadth-first search through the status category map and every nested sub-map. It returns
     * the first entry whose id matches, or null.
     */
    private static CategoryEntry findCategory(@NonNull MKCategoryV2Status status, long itemId) {
        Map<Long, CategoryEntry> map = status.getCategoryMap();
        final Deque<CategoryEntry> deque = new LinkedList<>(map.values());
        while (!deque.isEmpty()) {
            CategoryEntry first = deque.pollFirst();
            if (first == null) {
                continue;
            }

            if (first.getCategoryId() == itemId) {
                return first;
            } else {
                Map<Long, CategoryEntry> children = first.getSubCategoryMap();
                if (children != null && !children.isEmpty()) {
                    deque.addAll(children.values());
                }
            }
        }
        return null;
    }

    /**
     * Wraps the top-level list in a fresh Category so computeMaxId can recurse from a single root.
     * That synthetic root is also recorded in the map under whatever id a new Category reports.
     */
    private void initMaxIds(Tree tree) {
        Category category = new Category();
        category.setSubCategories(findChildNodes(tree, -1L));
        computeMaxId(category);
    }

    /**
     * Post-order walk that returns the largest mk id under a category, or 0 when none exist, and
     * records that value for every category it visits. Example: category 3 with items 7 and 4 and
     * subcategory 5 holding item 9 records 5→9 and 3→9.
     */
    private long computeMaxId(Category category) {
        long result = 0L;
        if (category == null) {
            return result;
        }

        List<MakeupItem> makeupItems = category.getItems();
        List<Category> cats = category.getSubCategories();
        if (makeupItems != null && !makeupItems.isEmpty()) {
            for (MakeupItem item : makeupItems) {
                if (item.getMkId() > result) {
                    result = item.getMkId();
                }
            }
        }
        if (cats != null && !cats.isEmpty()) {
            for (Category cat : cats) {
                long max = computeMaxId(cat);
                if (max > result) {
                    result = max;
                }
            }
        }
        mCategoryMaxIdMap.put(category.getCategoryId(), result);
        return result;
    }

    @Nullable
    private static ApiResponse.MkStatus parseMkStatus(@NonNull JSONObject json) {
        ApiResponse.MkStatus ret = null;
        try {
            // getJSONObject throws when the key is missing or not an object. That exception ends
            // up as a null result here.
            final JSONObject jStatus = json.getJSONObject("mk_status");
            ret = new ApiResponse.MkStatus(jStatus);

        } catch (Exception ignore) {

        }
        return ret;
    }

    @Nullable
    private static MKCategoryV2Status parseStatus(@NonNull JSONObject json) {
        MKCategoryV2Status ret = null;
        try {
            final JSONObject jStatus = json.getJSONObject("status");
            ret = new MKCategoryV2Status(jStatus);

        } catch (Exception ignore) {

        }
        return ret;
    }

    @Nullable
    private static Tree parseTree(@NonNull JSONObject json) {
        Tree ret = null;

        try {
            final JSONObject jTree = json.getJSONObject("tree");
            ret = new Tree(jTree);

        } catch (Exception ignore) {

        }

        return ret;
    }

    /**
     * Clears the trees and statuses in memory, the stored tree version and every type's cache. The
     * mk status map is left as is, but isUpToDate still returns false because the tree and status
     * are gone.
     */
    public synchronized void invalidate() {
        mLocalTreeMap.clear();
        mLocalStatusMap.clear();
        PreferenceHelper.remove("MAKEUP_TREE_VERSION");

        for (DisplayMakeupType type : DisplayMakeupType.values()) {
            type.getCache().clear();
        }
    }

    /**
     * Same steps as invalidate, but it uses the removeNow and clearAll variants of the preference
     * and cache calls.
     */
    public synchronized void invalidateNow() {
        mLocalTreeMap.clear();
        mLocalStatusMap.clear();
        PreferenceHelper.removeNow("MAKEUP_TREE_VERSION");

        for (DisplayMakeupType type : DisplayMakeupType.values()) {
            type.getCache().clearAll();
        }
    }
}
