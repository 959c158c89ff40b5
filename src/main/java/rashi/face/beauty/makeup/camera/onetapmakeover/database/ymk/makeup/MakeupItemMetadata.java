/*
 * Holds one makeup item as the content server describes it, read from its JSON and written back
 * with the same keys, so toJson output fed to the JSON constructor rebuilds an equal item. The
 * constructor requires a GUID. The sentinel EMPTY, built by the private constructor, has an empty
 * one, and isNullOrEmpty relies on that. Sub items are parsed from an optional array into an
 * unmodifiable list. The support-mode text decides whether the item can be used in photo editing,
 * the makeup camera, or both.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A makeup item (a look or an effect pack) as the content server lists it: its ids and names,
 * the file to download with its size and version, where it can be used (photo editing, the
 * makeup camera) and the sub items downloaded with it. It is read from and written back to the
 * server's JSON, where an item must have a GUID.
 */
public class MakeupItemMetadata {

    /** No item. */
    public static final MakeupItemMetadata EMPTY = new MakeupItemMetadata();
    /**
     * DEFAULT is the same instance as EMPTY, so an identity check against either one matches both.
     */
    public static final MakeupItemMetadata DEFAULT = EMPTY;

    public static boolean isNullOrEmpty(MakeupItemMetadata metadata) {
        // The guid test also catches EMPTY's "" guid. Items from the JSON constructor never reach
        // it true, because that constructor throws without a GUID.
        return metadata == null || metadata == EMPTY || TextUtils.isEmpty(metadata.guid);
    }

    /** A file downloaded with the item. */
    public static final class SubItem {
        private final String guid;
        private final String downloadUrl;
        private final long fileSize;

        /**
         * Missing keys read as "" and 0. The lower-case "downloadurl" key is the same one toJson
         * writes, so a round trip keeps the URL.
         */
        SubItem(JSONObject json) {
            guid = json.optString("guid", "");
            downloadUrl = json.optString("downloadurl", "");
            fileSize = json.optLong("downloadFileSize", 0L);
        }

        public String getGuid() {
            return guid;
        }

        public Uri getDownloadUri() {
            // Uri.parse does not validate, so an empty or malformed URL still yields a Uri rather
            // than throwing.
            return Uri.parse(downloadUrl);
        }

        public long getFileSize() {
            return fileSize;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("guid", guid).put("downloadurl", downloadUrl).put("downloadFileSize", fileSize);
        }
    }

    private final long id;
    private final String guid;
    private final String type;
    private final String name;
    private final String description;
    private final String thumbnailUrl;
    private final String inplaceUrl;
    private final String originalUrl;
    private final String downloadUrl;
    private final String downloadKey;
    private final long fileSize;
    private final String version;
    private final String status;
    private final String supportMode;
    private final String funFilterGuid;
    private final String groupGuid;
    private final boolean locked;
    private final List<SubItem> subItems;

    /**
     * Used only for EMPTY. Id -1 and the empty strings match the JSON constructor's defaults, and
     * the sub item list is immutable.
     */
    private MakeupItemMetadata() {
        id = -1;
        guid = "";
        type = "";
        name = "";
        description = "";
        thumbnailUrl = "";
        inplaceUrl = "";
        originalUrl = "";
        downloadUrl = "";
        downloadKey = "";
        fileSize = 0L;
        version = "";
        status = "";
        supportMode = "";
        funFilterGuid = "";
        groupGuid = "";
        locked = false;
        subItems = Collections.emptyList();
    }

    /** Throws ParseException for an item without a GUID. */
    public MakeupItemMetadata(JSONObject json) throws ParseException {
        // Id -1 means the JSON had no id, the same value EMPTY carries.
        id = json.optLong("id", -1);
        guid = json.optString("guid", "");
        // The GUID is checked before any other field. A stored item always has one, which is what
        // MakeupItemDao.get and isNullOrEmpty depend on.
        if (guid.isEmpty()) {
            throw new ParseException("makeup item without guid: " + json, 0);
        }
        type = json.optString("type", "");
        name = json.optString("name", "");
        description = json.optString("description", "");
        thumbnailUrl = json.optString("thumbnail", "");
        inplaceUrl = json.optString("inplace", "");
        originalUrl = json.optString("original", "");
        downloadUrl = json.optString("downloadurl", "");
        // The download key falls back to the GUID. For example, guid "abc" with no "downloadKey"
        // gives the key "abc".
        downloadKey = json.optString("downloadKey", guid);
        fileSize = json.optLong("downloadFileSize", 0L);
        version = json.optString("version", "");
        status = json.optString("status", "");
        supportMode = json.optString("supportMode", "");
        funFilterGuid = json.optString("funFilterGuid", "");
        groupGuid = json.optString("groupGuid", "");
        locked = json.optBoolean("locked", false);
        List<SubItem> items = new ArrayList<>();
        JSONArray array = json.optJSONArray("subItems");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject returns null for entries that are not objects; these are skipped,
                // so there can be fewer sub items than array entries.
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    items.add(new SubItem(item));
                }
            }
        }
        // The list is wrapped as unmodifiable, so callers of getSubItems cannot change it.
        subItems = Collections.unmodifiableList(items);
    }

    /** The item as the server's JSON, read back by the JSON constructor. */
    public JSONObject toJson() {
        try {
            JSONArray items = new JSONArray();
            for (SubItem item : subItems) {
                items.put(item.toJson());
            }
            // Every field goes out under the key the constructor reads. downloadKey is written
            // explicitly, so a round trip keeps it even when it came from the GUID fallback.
            return new JSONObject()
                    .put("id", id).put("guid", guid).put("type", type).put("name", name)
                    .put("description", description).put("thumbnail", thumbnailUrl)
                    .put("inplace", inplaceUrl).put("original", originalUrl)
                    .put("downloadurl", downloadUrl).put("downloadKey", downloadKey)
                    .put("downloadFileSize", fileSize).put("version", version).put("status", status)
                    .put("supportMode", supportMode).put("funFilterGuid", funFilterGuid)
                    .put("groupGuid", groupGuid).put("locked", locked).put("subItems", items);
        } catch (JSONException e) {
            // With literal keys and no double values, put is not expected to fail here, so the
            // checked exception is rethrown unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * getId and getItemId return the same value.
     */
    public long getId() {
        return id;
    }

    public long getItemId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getItemGuid() {
        return guid;
    }

    public String getItemType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Uri getThumbnailUri() {
        return Uri.parse(thumbnailUrl);
    }

    public String getInplaceUrl() {
        return inplaceUrl;
    }

    public Uri getOriginalUri() {
        return Uri.parse(originalUrl);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public Uri getDownloadUri() {
        return Uri.parse(downloadUrl);
    }

    public String getDownloadKey() {
        return downloadKey;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getSize() {
        return fileSize;
    }

    public String getVersion() {
        return version;
    }

    public String getStatus() {
        return status;
    }

    /** The server's status as a number: 0 available, 1 not found, 2 needs a newer template version. */
    public int getState() {
        try {
            // Both an empty status and unparseable text give 0, so "abc" reads as available.
            // Padding is trimmed first, so " 2 " gives 2.
            return status.isEmpty() ? 0 : Integer.parseInt(status.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getFunFilterGuid() {
        return funFilterGuid;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public boolean isLocked() {
        return locked;
    }

    public List<SubItem> getSubItems() {
        return subItems;
    }

    /** Usable in photo editing: support mode "all" or "edit" (or none given). */
    public boolean supportsPhoto() {
        // An empty support mode counts as supporting both uses. The comparison ignores case, so
        // "EDIT" counts as edit.
        return supportMode.isEmpty() || "all".equalsIgnoreCase(supportMode) || "edit".equalsIgnoreCase(supportMode);
    }

    /** Usable in the makeup camera: support mode "all" or "live" (or none given). */
    public boolean supportsMakeupCam() {
        return supportMode.isEmpty() || "all".equalsIgnoreCase(supportMode) || "live".equalsIgnoreCase(supportMode);
    }

    public boolean isPhotoSupported() {
        return supportsPhoto();
    }

    public boolean isLiveSupported() {
        return supportsMakeupCam();
    }

    public boolean isEditOnly() {
        // This is true only when the support mode is "edit" in any case. "all" and empty support
        // both uses, and any other value supports neither.
        return supportsPhoto() && !supportsMakeupCam();
    }
}
