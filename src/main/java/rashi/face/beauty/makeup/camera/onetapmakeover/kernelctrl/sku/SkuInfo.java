/*
 * Wraps one SKU's metadata with the consultation key it was read under and a JSON "info" object,
 * and answers the panels' questions from them. GUID, type and names come from the metadata. Texts,
 * attributes, flags, features and button settings come from the info object. A missing key there
 * reads as "", false, null or UNDEFINED, depending on the getter. Identity is the GUID alone, so
 * sets and maps hold one entry per SKU. isSku tells the ORIGINAL constant apart from everything
 * else by reference.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

/**
 * The cache's view of one SKU: its metadata, the consultation key it was read under, and the texts
 * and flags of its "info" object (keys as the panels name them; a missing key reads as "").
 */
public final class SkuInfo {

    /** The result of a download that had nothing to fetch. */
    public static final File EMPTY_FILE = new File("");

    /** The "no SKU" choice of a panel (the original look). */
    public static final SkuInfo ORIGINAL = new SkuInfo(SkuManager2.EMPTY_METADATA, "", new JSONObject());
    /** A panel setting that stands for a real SKU. */
    public static final SkuInfo SKU = new SkuInfo(SkuManager2.DEFAULT_SKU, "", new JSONObject());

    public enum ButtonAction {
        UNDEFINED, SHOPPING, FREE_SAMPLE, MORE_INFO, LOCATION;

        /**
         * Matches case-insensitively against the enum names, so "shopping" and "Shopping" both
         * give SHOPPING. A null, empty or unknown name falls through to UNDEFINED instead of
         * throwing as valueOf would.
         */
        static ButtonAction of(String name) {
            for (ButtonAction action : values()) {
                if (action.name().equalsIgnoreCase(name)) {
                    return action;
                }
            }
            return UNDEFINED;
        }
    }

    public static final class ButtonImage {
        /**
         * What getButtonImage answers when info has no "buttonImage" object; both fields are "".
         */
        public static final ButtonImage UNDEFINED = new ButtonImage("", "");

        public final String name;
        public final String url;

        ButtonImage(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    private final SkuMetadata metadata;
    private final String keyVersion;
    private final JSONObject info;

    SkuInfo(SkuMetadata metadata, String keyVersion, JSONObject info) {
        this.metadata = metadata;
        this.keyVersion = keyVersion;
        // A null info becomes an empty object, so every getter below can call the opt methods
        // without a null check; withCurrentKey passes null here.
        this.info = info != null ? info : new JSONObject();
    }

    /** The same SKU (by GUID): the cache keeps one entry a SKU, replacing it when stored again (SkuCache.storeSkuInfo). */
    @Override
    public boolean equals(Object o) {
        // Compares GUIDs with TextUtils.equals, so two entries whose GUIDs are both null also
        // count as equal; keyVersion and info are not compared.
        return o instanceof SkuInfo && TextUtils.equals(getGuid(), ((SkuInfo) o).getGuid());
    }

    @Override
    public int hashCode() {
        // String.valueOf turns a null GUID into "null", so hashing never throws, and equal GUIDs
        // give equal hashes, as equals needs.
        return String.valueOf(getGuid()).hashCode();
    }

    public static boolean isSku(SkuInfo info) {
        // Compares by reference, so only the ORIGINAL constant itself is rejected; the SKU
        // constant and any other entry, even one with an empty GUID, count as SKUs.
        return info != null && info != ORIGINAL;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public String getGuid() {
        return metadata.getSkuGuid();
    }

    public String getType() {
        return metadata.getType();
    }

    public String getSubTypeKey() {
        return metadata.getSubType();
    }

    public String getName() {
        return metadata.getSkuName();
    }

    public String getDefaultName() {
        return metadata.getSkuName();
    }

    public String getDisplayName() {
        String longName = metadata.getSkuLongName();
        // Prefers the long name; a null or empty long name falls back to the short one.
        return !TextUtils.isEmpty(longName) ? longName : metadata.getSkuName();
    }

    public String getCustomName() {
        return getField("customName");
    }

    public String getDescription() {
        return getField("description");
    }

    public String getSubtitle() {
        return getField("subtitle");
    }

    public String getSubtitleText() {
        return getField("subtitleText");
    }

    public String getTitle() {
        return getField("title");
    }

    public String getDetail() {
        return getField("detail");
    }

    public String getLabel() {
        return getField("label");
    }

    public String getDisplayText() {
        return getField("displayText");
    }

    public String getIconUrl() {
        return getField("iconUrl");
    }

    public String getImageUrl() {
        return getField("imageUrl");
    }

    public String getThumbUrl() {
        return getField("thumbUrl");
    }

    public String getBadgeUrl() {
        return getField("badgeUrl");
    }

    public PanelDataCenter.LegacyXmlTemplate getPanelCategory() {
        return localized("panelCategory");
    }

    public PanelDataCenter.LegacyXmlTemplate getPanelType() {
        return localized("panelType");
    }

    public PanelDataCenter.LegacyXmlTemplate getLayoutType() {
        return localized("layoutType");
    }

    public String getAttribute(String key) {
        // Reads a nested object: when "attributes" is missing or is not an object the answer is
        // "", as it is for a key missing inside it.
        JSONObject attributes = info.optJSONObject("attributes");
        return attributes != null ? attributes.optString(key, "") : "";
    }

    public String getSecondaryAttribute(String key) {
        JSONObject attributes = info.optJSONObject("secondaryAttributes");
        return attributes != null ? attributes.optString(key, "") : "";
    }

    public String getValue(String nameKey) {
        return getField(nameKey);
    }

    public String getValueByKey(String key) {
        return getField(key);
    }

    public String getValueByName(String name) {
        JSONObject values = info.optJSONObject("values");
        return values != null ? values.optString(name, "") : "";
    }

    public ButtonAction getButtonAction() {
        return ButtonAction.of(getField("buttonAction"));
    }

    public ButtonImage getButtonImage() {
        JSONObject image = info.optJSONObject("buttonImage");
        // Builds a new ButtonImage on each call from the nested "name" and "url", with missing
        // ones as "".
        return image != null ? new ButtonImage(image.optString("name", ""), image.optString("url", "")) : ButtonImage.UNDEFINED;
    }

    public boolean hasFlag(String key) {
        JSONObject flags = info.optJSONObject("flags");
        // A missing "flags" object and a missing key inside it both read as false.
        return flags != null && flags.optBoolean(key, false);
    }

    public boolean hasFeature(String feature) {
        org.json.JSONArray features = info.optJSONArray("features");
        if (features != null) {
            // Linear scan that stops at the first match; with ["a","b"] and feature "b" it returns
            // true on the second step.
            for (int i = 0; i < features.length(); i++) {
                if (feature.equals(features.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getField(String key) {
        // The text getters share this: an absent key gives "", never null.
        return info.optString(key, "");
    }

    private PanelDataCenter.LegacyXmlTemplate localized(String key) {
        JSONObject texts = info.optJSONObject(key);
        // Unlike the text getters, this answers null rather than an empty template when the key
        // holds no object, so callers must check for null.
        return texts != null ? new PanelDataCenter.LegacyXmlTemplate(texts) : null;
    }
}
