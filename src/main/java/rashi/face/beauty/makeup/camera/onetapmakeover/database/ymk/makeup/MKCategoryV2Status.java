/*
 * Turns a JSON status response into makeup category objects. The constructor reads a top-level
 * timestamp, then parent categories from "categoryList", then category entries from "category".
 * Each category entry is kept both in list order and in a map keyed by its id. CategoryEntry
 * builds its own subcategories recursively in the same way. The original JSONObject is also kept
 * so callers can reach fields that are not parsed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.CategoryBase;

public class MKCategoryV2Status {
    /**
     * Stays null, not empty, when the "category" array has no elements. The same holds for
     * categoryMap. If two entries share an id, this list keeps both, while the map keeps only the
     * later one.
     */
    private List<CategoryEntry> categories;
    private Map<Long, CategoryEntry> categoryMap;
    private long lastModified;
    private List<ParentCategory> parentCategories;
    private JSONObject rawJson;

    public static class CategoryEntry extends CategoryBase {
        private long categoryId;
        private long lastModified;
        private long maxMkId;
        private CategoryMode mode;
        private boolean showNew;
        private List<CategoryEntry> subCategories;
        private Map<Long, CategoryEntry> subCategoryMap;

        public CategoryEntry(JSONObject response) throws JSONException {
            this.categoryId = Long.parseLong(response.getString("categoryId"));
            this.maxMkId = Long.parseLong(response.getString("maxMkId"));
            // The match is case-sensitive, and any unmatched value becomes Normal. For example,
            // "top" or "NEW" both map to Normal.
            String mode = response.getString("mode");
            if (mode.equals("New")) {
                this.mode = CategoryMode.New;
            } else if (mode.equals("Top")) {
                this.mode = CategoryMode.Top;
            } else {
                this.mode = CategoryMode.Normal;
            }
            this.showNew = response.getBoolean("showNew");
            this.lastModified = Long.parseLong(response.getString("lastModified"));
            JSONArray subCategoryList = response.getJSONArray("subCategoryList");
            // An empty "subCategoryList" leaves both subCategories and subCategoryMap null. A
            // missing key does not reach this check: getJSONArray throws instead.
            if (subCategoryList != null && subCategoryList.length() > 0) {
                this.subCategories = new ArrayList<>(subCategoryList.length());
                this.subCategoryMap = new HashMap<>(subCategoryList.length());
                for (int i = 0; i < subCategoryList.length(); i++) {
                    // Any JSONException or NumberFormatException from a nested entry escapes this
                    // constructor. When that happens under the top-level loop, the whole top-level
                    // entry is skipped, not just the bad child.
                    CategoryEntry entry = new CategoryEntry(subCategoryList.getJSONObject(i));
                    this.subCategories.add(entry);
                    this.subCategoryMap.put(entry.getCategoryId(), entry);
                }
            }
        }

        public CategoryMode getMode() {
            return this.mode;
        }

        @Override
        public long getCategoryId() {
            return this.categoryId;
        }

        @Override
        public boolean isShowNew() {
            return this.showNew;
        }

        @Override
        public long getLastModified() {
            return this.lastModified;
        }

        /**
         * Returns null for an entry that has no subcategories.
         */
        public Map<Long, CategoryEntry> getSubCategoryMap() {
            return this.subCategoryMap;
        }
    }

    public enum CategoryMode {
        New,
        Top,
        Normal
    }

    public static class ParentCategory {
        private long lastModified;
        private long parentCategoryId;

        public ParentCategory(JSONObject response) throws JSONException {
            this.parentCategoryId = Long.parseLong(response.getString("parentCategoryId"));
            this.lastModified = Long.parseLong(response.getString("lastModified"));
        }
    }

    public MKCategoryV2Status(JSONObject response) throws JSONException {
        int i;
        this.rawJson = response;
        // This parse has no try block. A missing or non-numeric "lastModified" makes the
        // constructor itself fail.
        this.lastModified = Long.parseLong(response.getString("lastModified"));
        JSONArray categoryList = response.getJSONArray("categoryList");
        if (categoryList != null && categoryList.length() > 0) {
            this.parentCategories = new ArrayList<>(categoryList.length());
            for (i = 0; i < categoryList.length(); i++) {
                // Catching Exception also covers the NumberFormatException thrown by
                // Long.parseLong. One bad element is dropped and the loop goes on with the next.
                try {
                    this.parentCategories.add(new ParentCategory(categoryList.getJSONObject(i)));
                } catch (Exception e) {
                    // malformed entries are skipped
                }
            }
        }
        JSONArray categoryArray = response.getJSONArray("category");
        if (categoryArray != null && categoryArray.length() > 0) {
            this.categories = new ArrayList<>(categoryArray.length());
            this.categoryMap = new HashMap<>(categoryArray.length());
            for (i = 0; i < categoryArray.length(); i++) {
                try {
                    // Ids arrive as strings and are parsed to long before being used as map keys.
                    CategoryEntry categoryEntry = new CategoryEntry(categoryArray.getJSONObject(i));
                    this.categories.add(categoryEntry);
                    this.categoryMap.put(categoryEntry.getCategoryId(), categoryEntry);
                } catch (Exception e) {
                    // malformed entries are skipped
                }
            }
        }
    }

    public long getLastModified() {
        return this.lastModified;
    }

    /**
     * May return null when the response had an empty "category" array. Callers must check for
     * null, not just for an empty list.
     */
    public List<CategoryEntry> getCategories() {
        return this.categories;
    }

    public Map<Long, CategoryEntry> getCategoryMap() {
        return this.categoryMap;
    }

    /**
     * Returns the same object that was passed to the constructor, not a copy.
     */
    public JSONObject getRawJson() {
        return this.rawJson;
    }
}
