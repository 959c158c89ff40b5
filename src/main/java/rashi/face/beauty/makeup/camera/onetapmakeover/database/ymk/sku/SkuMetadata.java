/*
 * Holds the description of one downloadable SKU: ids, names, vendors, a date window, zip locations
 * with their MD5 strings, item and sub-item lists, a status code and extra mode flags. It can be
 * built from JSON, from a Builder, as a copy of another instance, or as a placeholder from a GUID
 * alone. The JSON constructor maps keys to fields, turns each entry of "items" and "subItems" into
 * Item and SubItem2 objects tagged with the SKU's GUID, and wraps "info" and "extraInfo" in small
 * holders. Visibility and shopping links are not fixed when the data is parsed: the visible-list
 * getters and Item.getShoppingUri ask SkuManager2 on every call, and the quick-launch state
 * narrows the lists and switches the displayed vendor. Only the deleted flag and source can be
 * reassigned after construction.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuStyle;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public class SkuMetadata {

    /**
     * A single shared "no extra flags" instance (edit on, live off). Holders point at this exact
     * object when no "extraskuinfo" was given, and hasCustomExtraSkuInfo detects that by
     * reference.
     */
    private static final ExtraSkuFlags defaultExtraSkuInfo = new ExtraSkuFlags();

    private final long skuId;

    /**
     * The type also keys the selected-item lookup in SkuManager2 that the visible-item filters
     * use.
     */
    private final String type;
    private final String subType;

    private final boolean hidden;

    private final boolean defaultSku;

    private final String skuName;
    private final String skuLongName;
    private final String skuGuid;
    private final String vendor;
    private final long customerId;
    private final String sourceCustomerId;
    private final String sourceVendor;
    /**
     * Like skuId and lastModified, the dates hold -1 when they are not set.
     */
    private final long startDate;
    private final long endDate;

    private final String contentZip;

    private final String roomImagesZip;
    private final String dfpImagesZip;

    /**
     * The MD5 strings are stored exactly as given; from JSON, a missing key gives "".
     */
    private final String contentZipMd5;
    private final String roomImagesZipMd5;
    private final String dfpImagesZipMd5;

    private final long lastModified;

    /**
     * The JSON constructor fills fresh ArrayLists. The Builder and placeholder paths use the
     * immutable Collections.emptyList(). The copy constructor shares the source's list instances.
     */
    private final List<Item> items;
    private final List<SubItem2> subItems;

    private final StatusCode statusCode;

    /**
     * Not final, because setDeleted may change it later; the JSON path takes it from the caller.
     */
    private boolean deleted;

    private final ExtraSkuInfoHolder info;
    private final ShadeToneExtraInfo extraInfo;

    /**
     * Defaults to "DOWNLOAD". The Builder and GUID-only constructors keep this default, while the
     * JSON and copy constructors overwrite it.
     */
    private String source = "DOWNLOAD";

    /**
     * Only type, vendor and lastModified have setters. Every other field keeps the default shown
     * here when build() runs, for example skuId -1, status UNKNOWN, empty lists and the shared
     * default flags.
     */
    public static class Builder {
        private long skuId = -1;

        private String type = "";
        private String subType = ItemSubType.NONE.getKey();
        private final String skuGuid;
        private String vendor = "";
        private String sourceCustomerId = "";
        private String sourceVendor = "";

        private boolean defaultSku;
        private boolean hidden;
        private boolean deleted;

        private String skuName = "";
        private String skuLongName = "";

        private long startDate = -1;
        private long endDate = -1;

        private long customerId;

        private String contentZip = "";
        private String roomImagesZip = "";
        private String dfpImagesZip = "";
        private String contentZipMd5 = "";
        private String roomImagesZipMd5 = "";
        private String dfpImagesZipMd5 = "";

        private long lastModified = -1;

        private List<Item> items = Collections.emptyList();
        private List<SubItem2> subItems = Collections.emptyList();

        private StatusCode statusCode = StatusCode.UNKNOWN;

        private ExtraSkuInfoHolder info = new ExtraSkuInfoHolder();
        private ShadeToneExtraInfo extraInfo = new ShadeToneExtraInfo();

        /**
         * The GUID is the only required value, and it cannot change once the builder exists.
         */
        public Builder(String skuGuid) {
            this.skuGuid = skuGuid;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setVendor(String vendor) {
            this.vendor = vendor;
            return this;
        }


        public Builder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public SkuMetadata build() {
            return new SkuMetadata(this);
        }
    }

    /**
     * Returns true for the same reference, including when both are null, and false if only one is
     * null. Otherwise it compares GUIDs with equals, so two instances with different names but
     * equal GUIDs count as the same SKU.
     */
    public static boolean isSameSku(SkuMetadata m1, SkuMetadata m2) {
        return m1 == m2 || m1 != null && m2 != null && m1.getSkuGuid().equals(m2.getSkuGuid());
    }

    /**
     * Builds a placeholder from a GUID alone. The GUID serves as both the short and the long name,
     * defaultSku is true, and the vendor and customer values come from a string resource and
     * SkuStyle.DEFAULT.
     */
    public SkuMetadata(String skuGuid) {

        this.skuId = -1;

        type = "";
        subType = ItemSubType.NONE.getKey();
        hidden = false;

        defaultSku = true;

        this.skuName = skuGuid;
        skuLongName = skuGuid;
        this.skuGuid = skuGuid;
        vendor = Globals.getInstance().getString(R.string.common_perfect_style);
        customerId = SkuStyle.DEFAULT.getId();
        sourceCustomerId = SkuStyle.DEFAULT.getCategory();
        sourceVendor = SkuStyle.DEFAULT.getSubtitle();

        startDate = -1;
        endDate = -1;

        contentZip = "";
        roomImagesZip = "";
        dfpImagesZip = "";

        contentZipMd5 = "";
        roomImagesZipMd5 = "";
        dfpImagesZipMd5 = "";

        lastModified = -1;

        items = Collections.emptyList();
        subItems = Collections.emptyList();
        statusCode = StatusCode.UNKNOWN;
        info = new ExtraSkuInfoHolder();
        extraInfo = new ShadeToneExtraInfo();
    }

    /**
     * Reads fields with opt calls, so a missing key gives "" for strings and false for flags.
     * Numbers fall back to -1, or to the default style's id for customerId. A JSONException comes
     * only from getJSONObject, when an entry inside "items" or "subItems" is not an object.
     */
    public SkuMetadata(JSONObject json, boolean deleted, String source) throws JSONException {
        this.deleted = deleted;
        this.source = source;

        // A record that is deleted at creation is reported through logTestError with a NotAnError
        // marker, and construction still goes ahead.
        if (deleted) {
            ConsultationModeUnit.logTestError("SkuMetadata", "metadata is deleted when create", new NotAnError());
        }

        skuId = json.optLong("skuId", -1);
        type = json.optString("type");
        subType = json.optString("subType");

        hidden = json.optBoolean("hide", false);

        defaultSku = json.optBoolean("default", false);

        skuName = json.optString("skuName");
        skuLongName = json.optString("skuLongName");
        // Must be assigned before the loops below, which pass skuGuid to every Item and SubItem2
        // as their parent GUID.
        skuGuid=json.optString("skuGUID");
        vendor = json.optString("vendor");
        customerId = json.optLong("customerId", SkuStyle.DEFAULT.getId());
        sourceCustomerId = json.optString("sourceCustomerId");
        sourceVendor = json.optString("sourceVendor");

        startDate = json.optLong("startDate", -1);
        endDate = json.optLong("endDate", -1);

        contentZip = json.optString("content_zip");

        roomImagesZip = json.optString("sku_images_room_zip");
        dfpImagesZip = json.optString("sku_images_dfp_zip");


        contentZipMd5 = json.optString("content_zip_md5");
        roomImagesZipMd5 = json.optString("sku_images_room_zip_md5");
        dfpImagesZipMd5 = json.optString("sku_images_dfp_zip_md5");

        lastModified = json.optLong("lastModified", -1);

        //  items could be missing
        JSONArray array = json.optJSONArray("items");
        // A missing or non-array "items" becomes an empty array, so items is never null.
        if (null == array)
        {
            array = new JSONArray();
        }
        final int length = array.length();
        // Presized to the array length, since exactly one Item is added per entry.
        items = new ArrayList<>(length);

        for (int i = 0; i < length; ++i) {
            items.add(new Item(array.getJSONObject(i), skuGuid));
        }

        // Unrecognised codes fall back to UNKNOWN: for example, statusCode 1 maps to NOT_FOUND and
        // 9 maps to UNKNOWN.
        statusCode = StatusCode.fromCode(json.optInt("statusCode", StatusCode.UNKNOWN.code));

        subItems = new ArrayList<>();
        final JSONArray subItemArray = json.optJSONArray("subItems");
        // The length check only skips the loop; subItems stays an empty ArrayList when the key is
        // absent or the array is empty.
        if (null != subItemArray && subItemArray.length() > 0) {
            for (int i = 0; i < subItemArray.length(); ++i) {
                subItems.add(new SubItem2(subItemArray.getJSONObject(i), skuGuid));
            }
        }

        final JSONObject skuInfo = json.optJSONObject("info");
        // Without an "info" object the default holder is used, so isEditMode returns true and
        // isLiveMode returns false.
        info = null != skuInfo ? new ExtraSkuInfoHolder(skuInfo) : new ExtraSkuInfoHolder();

        final JSONObject skuExtraInfo = json.optJSONObject("extraInfo");
        // Without "extraInfo" the shade-tone mapping is an empty map, not null.
        extraInfo = null != skuExtraInfo ? new ShadeToneExtraInfo(skuExtraInfo) : new ShadeToneExtraInfo();
    }


    /**
     * Copies every Builder field by reference, including the lists and holder objects. The Builder
     * has no source, so source stays "DOWNLOAD".
     */
    public SkuMetadata(Builder builder) {
        skuId = builder.skuId;

        type = builder.type;
        subType = builder.subType;

        hidden = builder.hidden;

        defaultSku = builder.defaultSku;

        skuName = builder.skuName;
        skuLongName = builder.skuLongName;
        skuGuid = builder.skuGuid;
        vendor = builder.vendor;
        sourceCustomerId = builder.sourceCustomerId;
        sourceVendor = builder.sourceVendor;
        customerId = builder.customerId;
        startDate = builder.startDate;
        endDate = builder.endDate;

        contentZip = builder.contentZip;

        roomImagesZip = builder.roomImagesZip;
        dfpImagesZip = builder.dfpImagesZip;

        lastModified = builder.lastModified;

        items = builder.items;
        subItems = builder.subItems;

        contentZipMd5 = builder.contentZipMd5;
        roomImagesZipMd5 = builder.roomImagesZipMd5;
        dfpImagesZipMd5 = builder.dfpImagesZipMd5;

        statusCode = builder.statusCode;

        info = builder.info;
        extraInfo = builder.extraInfo;

        deleted = builder.deleted;
    }

    /**
     * Makes a shallow copy: items, subItems, info and extraInfo are the same objects as in the
     * source, while deleted and source are copied as values.
     */
    public SkuMetadata(SkuMetadata copy) {
        skuId = copy.skuId;

        type = copy.type;
        subType = copy.subType;

        hidden = copy.hidden;

        defaultSku = copy.defaultSku;

        skuName = copy.skuName;
        skuLongName = copy.skuLongName;
        skuGuid = copy.skuGuid;
        vendor = copy.vendor;
        sourceCustomerId = copy.sourceCustomerId;
        sourceVendor = copy.sourceVendor;
        customerId = copy.customerId;
        startDate = copy.startDate;
        endDate = copy.endDate;

        contentZip = copy.contentZip;

        roomImagesZip = copy.roomImagesZip;
        dfpImagesZip = copy.dfpImagesZip;

        lastModified = copy.lastModified;

        items = copy.items;
        subItems = copy.subItems;

        contentZipMd5 = copy.contentZipMd5;
        roomImagesZipMd5 = copy.roomImagesZipMd5;
        dfpImagesZipMd5 = copy.dfpImagesZipMd5;

        statusCode = copy.statusCode;

        info = copy.info;
        extraInfo = copy.extraInfo;

        deleted = copy.deleted;

        source = copy.source;
    }

    /**
     * Shortcut for JSON data with deleted set to false; SkuUpdateCacheDao creates its records this
     * way.
     */
    public SkuMetadata(JSONObject json, String source) throws JSONException {
        this(json, false, source);
    }

    public long getSkuId() {
        return skuId;
    }

    public String getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getSkuName() {
        return skuName;
    }

    public String getSkuLongName() {
        return skuLongName;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getDisplayVendor() {
        // Shows sourceVendor only when quick launch is enabled and sourceVendor is non-empty; in
        // every other case it shows vendor. For example, with vendor "A" and sourceVendor "B",
        // quick launch on gives "B" and quick launch off gives "A".
        return QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? (TextUtils.isEmpty(sourceVendor) ? vendor : sourceVendor) : vendor;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    /**
     * These zip getters return null when the stored text cannot be turned into a URI; see toUri.
     */
    public URI getContentZipUri() {
        return toUri(contentZip);
    }

    public URI getRoomImagesZipUri() {
        return toUri(roomImagesZip);
    }

    public URI getDfpImagesZipUri() {
        return toUri(dfpImagesZip);
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * An item is allowed when it is non-null and SkuManager2 does not mark its GUID hidden under
     * this SKU's GUID.
     */
    private boolean isItemAllowed(Item item) {
        return item != null && !SkuManager2.getInstance().isItemHidden(skuGuid, item.itemGuid);
    }

    /**
     * Builds a new list on every call. It first drops hidden items; then, if quick launch is
     * enabled and SkuManager2 has a non-empty selection for this SKU's type, it keeps only the
     * items whose GUID is in that selection. With an empty selection every allowed item is
     * returned, in the order of the JSON array.
     */
    public List<Item> getVisibleItems() {
        List<Item> items = Lists.newArrayList(
                Collections2.filter(this.items, item -> isItemAllowed(item)));
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() &&
                !CollectionUtils.isEmpty(SkuManager2.getInstance().getSelectedItemGuids(type))) {
            return Lists.newArrayList(
                    Collections2.filter(items, item -> matchesSelectedItem(item)));
        } else {
            return items;
        }
    }


    /**
     * Fetches the selected GUIDs from SkuManager2 again for each item tested, rather than once per
     * list.
     */
    private boolean matchesSelectedItem(Item item) {
        return item != null &&
                SkuManager2.getInstance().getSelectedItemGuids(type).contains(item.itemGuid);
    }

    /**
     * Boxes the primitive customerId, so the result is never null.
     */
    public Long getCustomerId() {
        return customerId;
    }

    public String getSourceCustomerId() {
        return sourceCustomerId;
    }

    public String getSourceVendor() {
        return sourceVendor;
    }

    public String getContentZipMd5() {
        return contentZipMd5;
    }

    public String getRoomImagesZipMd5() {
        return roomImagesZipMd5;
    }

    public String getDfpImagesZipMd5() {
        return dfpImagesZipMd5;
    }

    public String getSubType() {
        return subType;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    private boolean isSubItemAllowed(SubItem2 subItem) {
        return subItem != null && !SkuManager2.getInstance().isItemHidden(skuGuid, subItem.getSubItemGuid());
    }

    /**
     * Applies the same two-stage filter as getVisibleItems to sub-items, matching their sub-item
     * GUIDs against the same type-level selection.
     */
    public List<SubItem2> getVisibleSubItems() {
        List<SubItem2> subItems = Lists.newArrayList(
                Collections2.filter(this.subItems, subItem -> isSubItemAllowed(subItem)));
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() &&
                !CollectionUtils.isEmpty((SkuManager2.getInstance().getSelectedItemGuids(type)))) {
            return Lists.newArrayList(
                    Collections2.filter(subItems, subItem -> matchesSelectedSubItem(subItem)));
        } else {
            return subItems;
        }
    }


    private boolean matchesSelectedSubItem(SubItem2 subItem) {
        return subItem != null &&
                SkuManager2.getInstance().getSelectedItemGuids(type).contains(subItem.getSubItemGuid());
    }

    /**
     * Trims surrounding whitespace first. A null input, or text that URI.create rejects, is caught
     * and gives null instead of an exception.
     */
    private static URI toUri(String url) {
        try {
            return URI.create(url.trim());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "SkuMetadata [mSkuGUID='" + skuGuid + "', mSkuName='" + skuName + "']";
    }

    /**
     * The flags come from the "extraskuinfo" object inside "info"; when it is absent, editMode
     * defaults to true and liveMode to false.
     */
    public boolean isEditMode() {
        return info.extraSkuInfo.editMode;
    }

    public boolean isLiveMode() {
        return info.extraSkuInfo.liveMode;
    }

    /**
     * True only when both flags are set; for example, the defaults (edit true, live false) give
     * false.
     */
    public boolean isEditAndLive() {
        return info.extraSkuInfo.editMode && info.extraSkuInfo.liveMode;
    }

    /**
     * A reference check against the shared default: true whenever "extraskuinfo" was present, even
     * if its values equal the defaults.
     */
    public boolean hasCustomExtraSkuInfo() {
        return info.extraSkuInfo != defaultExtraSkuInfo;
    }

    /**
     * Returns the holder's own map, not a copy; the map is empty when "extraInfo" or its tone
     * mapping was missing.
     */
    public Map<String, String> getShadeToneMapping() {
        return extraInfo.shadeToneMapping;
    }

    /**
     * Parses the same fields as Item, then replaces itemGuid with "subitemGUID". This works
     * because itemGuid is non-final and visible within the package.
     */
    public static class SubItem2 extends Item {
        SubItem2(JSONObject json, String parentSkuGuid) throws JSONException {
            super(json, parentSkuGuid);
            itemGuid = json.optString("subitemGUID");
        }

        public String getSubItemGuid() {
            return itemGuid;
        }
    }

    /**
     * One entry inside a SKU. URL strings are kept as raw text and turned into URIs on demand, and
     * parentSkuGuid links the item back to its SKU for SkuManager2 lookups.
     */
    public static class Item {
        private final String moreInfoUrl;
        String itemGuid;
        private final String freeSampleUrl;
        private final String shoppingUrl;
        private final boolean hot;
        private final String shadeId;
        private final String parentSkuGuid;

        public Item(JSONObject json, String parentSkuGuid) throws JSONException {
            itemGuid = json.optString("itemGUID");
            freeSampleUrl = json.optString("freeSampleURL");
            shoppingUrl = json.optString("shoppingURL");
            moreInfoUrl = json.optString("moreInfoURL");
            hot = json.optBoolean("hot");
            shadeId = json.optString("shadeId");
            this.parentSkuGuid = parentSkuGuid;
        }

        public String getItemGuid() {
            return itemGuid;
        }

        public URI getFreeSampleUri() {
            return toUri(freeSampleUrl);
        }

        /**
         * Picks the link in priority order: an item-level URI from SkuManager2, then a SKU-level
         * URI, then the JSON "shoppingURL" text. Only the last goes through toUri, where bad text
         * gives null.
         */
        public URI getShoppingUri() {
            Uri uri = SkuManager2.getInstance().getItemUri(parentSkuGuid, itemGuid);
            if (null != uri) {
                return URI.create(uri.toString());
            }
            URI skuUri = SkuManager2.getInstance().getSkuUri(parentSkuGuid);
            return skuUri == null ? toUri(shoppingUrl) : skuUri;
        }

        public URI getMoreInfoUri() {
            return toUri(moreInfoUrl);
        }

        public boolean isHot() {
            return hot;
        }

        public String getShadeId() {
            return shadeId;
        }
    }

    /**
     * Wraps the "extraskuinfo" object found in "info". The no-argument constructor and a missing
     * key both point at the shared default flags.
     */
    public static final class ExtraSkuInfoHolder {
        private final ExtraSkuFlags extraSkuInfo;

        private ExtraSkuInfoHolder() {
            extraSkuInfo = defaultExtraSkuInfo;
        }

        private ExtraSkuInfoHolder(JSONObject json) {
            final JSONObject skuInfo = json.optJSONObject("extraskuinfo");
            extraSkuInfo = null != skuInfo ? new ExtraSkuFlags(skuInfo) : defaultExtraSkuInfo;
        }
    }

    static final class ExtraSkuFlags {
        private final boolean liveMode;
        private final boolean editMode;

        /**
         * Edit mode is on and live mode off by default; JSON parsing uses the same defaults for
         * missing keys.
         */
        private ExtraSkuFlags() {
            liveMode = false;
            editMode = true;
        }

        private ExtraSkuFlags(JSONObject json) {
            editMode = json.optBoolean("editMode", true);
            liveMode = json.optBoolean("liveMode", false);
        }
    }

    /**
     * Copies the string values of the "shadeFinderV4ItemGuidToneMapping" object into a HashMap
     * that belongs to this holder.
     */
    private final static class ShadeToneExtraInfo {
        private final Map<String, String> shadeToneMapping = new HashMap<>();

        private ShadeToneExtraInfo() {
        }

        private ShadeToneExtraInfo(JSONObject json) {
            final JSONObject mapping = json.optJSONObject("shadeFinderV4ItemGuidToneMapping");
            if (null != mapping) {
                Iterator<String> keys = mapping.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = mapping.optString(key);
                    // Skips entries whose value is null or empty, so every stored value is
                    // non-empty.
                    if (!TextUtils.isEmpty(value)) {
                        shadeToneMapping.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * Numeric codes come from the JSON "statusCode" key; UNKNOWN (-1) also serves as the fallback.
     */
    public enum StatusCode {
        UNKNOWN(-1),
        OK(0),
        NOT_FOUND(1),
        NOT_SUPPORT(2);

        private final int code;

        StatusCode(int code) {
            this.code = code;
        }

        /**
         * Scans the four constants in order; any unmatched code returns UNKNOWN rather than
         * throwing.
         */
        public static StatusCode fromCode(int code) {
            for (StatusCode sc : StatusCode.values()) {
                if (sc.code == code) {
                    return sc;
                }
            }
            return UNKNOWN;
        }
    }

    public void setDeleted(boolean deleted) {
        // Marking a record deleted is logged through logTestError; clearing the flag is not.
        if (deleted) {
            ConsultationModeUnit.logTestError("SkuMetadata", "set metadata to deleted", new NotAnError());
        }
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getSource() {
        return source;
    }

    /**
     * Replaces the source label set at construction, such as the "DOWNLOAD" default.
     */
    public void setSource(String source) {
        this.source = source;
    }
}
