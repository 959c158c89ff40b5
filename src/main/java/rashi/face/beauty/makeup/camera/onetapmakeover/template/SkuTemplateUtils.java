package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.app.Activity;
import android.text.TextUtils;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SKU side of templates: the try-it link that opens a feature on one SKU (or on SKU sets), and
 * the SKU that a palette or pattern belongs to.
 */
public final class SkuTemplateUtils {

    /** The intent extra that carries a {@link SkuTryItUrl} to the editing screen. */
    public static final String EXTRA_TRY_IT_URL = "EXTRA_KEY_SKU_TRY_IT_URL";

    /** Set once the editor's template (try-it link, download-use or colour picker launch) is prepared. */
    private static volatile boolean templatePrepared;

    private SkuTemplateUtils() {
    }

    public static void setTemplatePrepared(boolean prepared) {
        templatePrepared = prepared;
    }

    /**
     * Readies the template for the feature's panel before the panel applies it. The template's
     * SKU, palette and pattern are read from the local database when applied, so there is nothing
     * to fetch first: it completes at once.
     */
    public static Completable prepare(Activity activity, TemplateItem template, BeautyMode mode) {
        return Completable.complete();
    }

    /**
     * Whether an SKU item of the feature is a palette alone, with no pattern to pick: lipstick,
     * foundation and hair dye.
     */
    public static boolean isPatternless(BeautyMode mode) {
        return mode == BeautyMode.LIP_STICK || mode == BeautyMode.SKIN_TONER || mode == BeautyMode.HAIR_DYE;
    }

    /** Whether the feature is left out of SKU look-ups: it has no SKU items. */
    public static boolean isExcludedMode(BeautyMode mode) {
        return !mode.hasSku();
    }

    /** The try-it link the activity was started with, or null. */
    public static SkuTryItUrl parseTryItUrl(Activity activity) {
        if (activity == null || activity.getIntent() == null) {
            return null;
        }
        Serializable extra = activity.getIntent().getSerializableExtra(EXTRA_TRY_IT_URL);
        return extra instanceof SkuTryItUrl ? (SkuTryItUrl) extra : null;
    }

    /** The try-it link of an item (and sub item) of an SKU type, as the app's deep links name it. */
    public static String buildUrl(String skuType, String itemGuid, String subItemGuid) {
        android.net.Uri.Builder builder = android.net.Uri.parse("ymk://action/tryit/" + skuType).buildUpon();
        if (!TextUtils.isEmpty(itemGuid)) {
            builder.appendQueryParameter("SkuItemGuid", itemGuid);
        }
        if (!TextUtils.isEmpty(subItemGuid)) {
            builder.appendQueryParameter("SkuSubitemGuid", subItemGuid);
        }
        return builder.build().toString();
    }

    /** The page a try-it link shares: the SKU type, then the item and sub item. */
    public static String buildSharePath(String skuType, String itemGuid, String subItemGuid) {
        StringBuilder path = new StringBuilder(skuType);
        if (!TextUtils.isEmpty(itemGuid)) {
            path.append('/').append(itemGuid);
        }
        if (!TextUtils.isEmpty(subItemGuid)) {
            path.append('/').append(subItemGuid);
        }
        return path.toString();
    }

    /** The feature of an SKU type ("lipstick", "eye_shadow", ...), or UNDEFINED. */
    public static BeautyMode toBeautyMode(String skuType) {
        return BeautyMode.valueOfSkuType(skuType);
    }

    /** The SKU type ("lipstick", "eye_line", ...) of a template effect type, or "" when the effect has no SKUs. */
    public static String toSkuType(String effectType) {
        final BeautyMode mode = BeautyMode.valueOfDeepLinkType(effectType);
        return mode.hasSku() ? mode.getFeatureType().toString() : "";
    }

    /** Whether the SKU type is one of the features that have SKUs. */
    public static boolean isEnabled(String skuType) {
        return toBeautyMode(skuType).hasSku();
    }

    /** The built-in SKU image of the file name, in the app's assets (sku folder). */
    public static String getImagePath(String fileName) {
        return "file:///android_asset/sku/" + fileName;
    }

    /**
     * The room image of the built-in (perfect) SKU for the feature: its built-in image in the
     * app's assets, named after the feature's id.
     */
    public static String getPerfectRoomImage(SkuBeautyMode.FeatureMode mode) {
        return getImagePath("perfect_room_" + mode.getId() + ".png");
    }

    /** The sub type whose key is given, or NONE. */
    public static ItemSubType findSubType(String key) {
        for (ItemSubType subType : ItemSubType.values()) {
            if (subType.getKey().equals(key)) {
                return subType;
            }
        }
        return ItemSubType.NONE;
    }

    /**
     * Whether the SKU items of the feature are patterns (shapes) rather than palettes (colours):
     * accessories and wigs. For those the pattern guid stands for the SKU item.
     */
    public static boolean isPatternType(BeautyMode mode) {
        return mode.isAccessory() || mode == BeautyMode.WIG;
    }

    /**
     * The palette (the mode's name in BeautyRegistry) a try-it deep link names by its SKU item and
     * sub item, for the link's type (a deep link type): the item, or for pattern types, whose
     * items are patterns, the sub item.
     */
    public static String getName(String deepLinkType, String itemGuid, String subItemGuid) {
        return isPatternType(BeautyMode.valueOfDeepLinkType(deepLinkType)) ? subItemGuid : itemGuid;
    }

    /** The pattern (the mode's path in BeautyRegistry) the same link names: the sub item, or for pattern types the item. */
    public static String getPath(String deepLinkType, String itemGuid, String subItemGuid) {
        return isPatternType(BeautyMode.valueOfDeepLinkType(deepLinkType)) ? itemGuid : subItemGuid;
    }

    /**
     * The SKU panel mode of an SKU type and sub type key: the type's sub mode whose id is the key,
     * else the type's first mode; null for a type without SKU modes.
     */
    public static SkuBeautyMode.FeatureMode getFeatureMode(String featureType, String subTypeKey) {
        SkuBeautyMode.FeatureMode first = null;
        for (SkuBeautyMode.FeatureMode mode : SkuBeautyMode.FeatureMode.values()) {
            if (mode.getFeatureType().toString().equals(featureType)) {
                if (mode.getId().equals(subTypeKey)) {
                    return mode;
                }
                if (first == null) {
                    first = mode;
                }
            }
        }
        return first;
    }

    /** The SKU GUID of a registered palette, or "" when the palette has none. */
    public static String getSkuGuidByPalette(String paletteGuid) {
        return PanelDataCenter.getPalette(paletteGuid).getSkuGuid();
    }

    /** The SKU GUID of a registered pattern, or "" when the pattern has none. */
    public static String getSkuGuidByPattern(String patternGuid) {
        return PanelDataCenter.getPattern(patternGuid).getSkuGuid();
    }

    /**
     * The template an SKU of the type (and of one of the sub types; none given: any) falls back to
     * when none of its items has a pattern: the SKU of the first registered SKU-template pattern of
     * the type's feature (its patterns are the template's); null when none is registered.
     */
    public static String getTemplateId(String skuType, ItemSubType... subTypes) {
        for (String id : PanelDataCenter.getPatternIds(toBeautyMode(skuType), YMKPrimitiveData.SourceType.SKU)) {
            YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(id);
            if (TextUtils.isEmpty(pattern.getSkuGuid())) {
                continue;
            }
            for (ItemSubType subType : subTypes) {
                if (subType.getQueryKeys().contains(pattern.getSubTypeKey())) {
                    return pattern.getSkuGuid();
                }
            }
            if (subTypes.length == 0) {
                return pattern.getSkuGuid();
            }
        }
        return null;
    }

    /** A try-it link: the SKU type, and either one SKU with its palette and pattern, or SKU sets. */
    /** A SKU's template: the registered palette the SKU's items are drawn with. */
    public static final class SkuTemplate {
        private final String templateId;

        SkuTemplate(String templateId) {
            this.templateId = templateId;
        }

        /** The palette GUID (the name BeautyRegistry keeps for the applied palette). */
        public String getTemplateId() {
            return templateId;
        }
    }

    /** The template of the SKU: its first registered palette; null when none is registered. */
    public static SkuTemplate findTemplate(String skuGuid) {
        List<String> paletteGuids = PanelDataCenter.getPaletteIds(skuGuid, Collections.<String>emptyList());
        return paletteGuids.isEmpty() ? null : new SkuTemplate(paletteGuids.get(0));
    }

    public static class SkuTryItUrl implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String type;
        public final String skuGuid;
        private final String paletteGuid;
        private final String patternGuid;
        private final boolean applyNone;
        private final List<String> subPalettes;
        private final List<String> skuSetGuids;
        private final String focusSkuSetGuid;
        private final String url;
        private final String sharePage;

        public SkuTryItUrl(String type, String skuGuid, String paletteGuid, String patternGuid,
                           boolean applyNone, List<String> subPalettes) {
            this(type, skuGuid, paletteGuid, patternGuid, applyNone, subPalettes,
                    Collections.<String>emptyList(), "", "", "");
        }

        public SkuTryItUrl(String type, List<String> skuSetGuids, String focusSkuSetGuid) {
            this(type, "", "", "", false, Collections.<String>emptyList(), skuSetGuids, focusSkuSetGuid, "", "");
        }

        /** A link built for sharing: the SKU, the link itself and the page it shares. */
        public SkuTryItUrl(String type, String skuGuid, String url, String sharePage) {
            this(type, skuGuid, "", "", false, Collections.<String>emptyList(),
                    Collections.<String>emptyList(), "", url, sharePage);
        }

        private SkuTryItUrl(String type, String skuGuid, String paletteGuid, String patternGuid,
                            boolean applyNone, List<String> subPalettes, List<String> skuSetGuids,
                            String focusSkuSetGuid, String url, String sharePage) {
            this.type = type;
            this.skuGuid = skuGuid;
            this.paletteGuid = paletteGuid;
            this.patternGuid = patternGuid;
            this.applyNone = applyNone;
            this.subPalettes = subPalettes != null ? new ArrayList<>(subPalettes) : new ArrayList<String>();
            this.skuSetGuids = skuSetGuids != null ? new ArrayList<>(skuSetGuids) : new ArrayList<String>();
            this.focusSkuSetGuid = focusSkuSetGuid;
            this.url = url;
            this.sharePage = sharePage;
        }

        public String getPaletteId() {
            return paletteGuid;
        }

        public String getPatternId() {
            return patternGuid;
        }

        public boolean isApplyNone() {
            return applyNone;
        }

        public List<String> getSubPalettes() {
            return subPalettes;
        }

        public List<String> getSkuSetGuids() {
            return skuSetGuids;
        }

        public String getFocusSkuSetGuid() {
            return focusSkuSetGuid;
        }

        public String getUrl() {
            return url;
        }

        public String getSharePage() {
            return sharePage;
        }

        /** A link is complete when it names both the palette and the pattern to apply. */
        public boolean isComplete() {
            return !TextUtils.isEmpty(paletteGuid) && !TextUtils.isEmpty(patternGuid);
        }
    }
}
