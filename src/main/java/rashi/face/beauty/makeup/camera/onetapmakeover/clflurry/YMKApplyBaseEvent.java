/*
 * Builds the parameter map of makeup-apply analytics events. Static setters hold the current
 * source, look guid and favorite-use choice, and the feature constructor copies them into the map
 * together with a fixed version number. The static apply methods take an EventFeature and the
 * MakeupState items for it, resolve palettes and patterns through PanelDataCenter, and write
 * guids, color codes, intensities and counts onto the given event. The field setters such as
 * setSkuGuid all go through putParam, which prefixes each key with the current feature's event
 * prefix and drops null or empty values, so a feature must be set before any of them runs. List
 * fields are joined with '^' and single-palette color codes with ','; color ids in both are cut to
 * their last six characters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures.EventFeature;
import com.pf.ymk.model.YMKPrimitiveData.ColorData;
import com.pf.ymk.model.YMKPrimitiveData.ColorDescriptor;
import com.pf.ymk.model.YMKPrimitiveData.LipstickStyle;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ShadeFinderUtils;

public class YMKApplyBaseEvent extends BaseEvent {

    /**
     * Where the user applied makeup from; each constant carries the value written under the
     * "source" key.
     */
    public enum Source
    {
        LIVE_CAM("livecam"),
        RESULT_PAGE("resultpage"),
        PHOTO_PICKER("photo_picker"),
        BARCODE_SCAN("barcode_scan"),
        AI_TRANSFER("ai_transfer"),
        CM_GENERIC("cm_generic"),
        SHADE_FINDER_CAM("shadefinder_cam");

        /**
         * Event value for the "source" key, separate from the constant's own name().
         */
        private final String name;

        Source(final String name)
        {
            this.name = name;
        }

        /**
         * Writes or overwrites the "source" entry; the feature constructor calls it with the
         * current source.
         */
        void addSourceParam(final Map<String, String> params)
        {
            params.put("source", name);
        }

        /**
         * Removes the "source" entry, whichever constant it is called on.
         */
        void removeSourceParam(final Map<String, String> params)
        {
            params.remove("source");
        }
    }

    /**
     * Shared by all events and read when a feature event is constructed, so it must be set
     * beforehand; starts as PHOTO_PICKER.
     */
    static Source currentSource = Source.PHOTO_PICKER;
    /**
     * Supplies the key prefix for every putParam call; stays null after the message-only
     * constructor until setFeature runs.
     */
    private EventFeature feature;
    /**
     * Read by putFavoriteUse at construction time; resetLookGuid puts it back to NO together with
     * the look guid.
     */
    private static FavoriteUse currentFavoriteUse = FavoriteUse.NO;
    /**
     * Copied into "look_guid" by the feature constructor; "original" is the value used when no
     * look is applied.
     */
    private static String currentLookGuid = "original";

    /**
     * Changing the source also clears the save event's changed mark, so calling this after
     * beginSession undoes the mark that beginSession sets.
     */
    public static void setSource(final Source source)
    {
        currentSource = source;
        YMKSaveEvent.setChanged(false);
    }

    public static Source getSource()
    {
        return currentSource;
    }

    /**
     * Concatenates the tokens with delim between them, skipping only nulls: (",", "a", null, "b")
     * gives "a,b". An empty-string token adds no text but still triggers a delimiter once the
     * result is non-empty, so ("a", "", "b") gives "a,,b". With no tokens the result is the empty
     * string.
     */
    public static String joinNonNull(String delim, String... tokens) {
        String result = "";
        for (String token: tokens)
        {
            if (token != null)
            {
                if (!result.isEmpty())
                {
                    result += delim;
                }
                result += token;
            }
        }

        return result;
    }

    /**
     * Comma form of joinTrimmedSuffixes, used for the color codes of single-palette items.
     */
    public static String joinWithComma(String... guids) {
        return joinTrimmedSuffixes(",", guids);
    }

    // Joins the non-empty guids, keeping only the last six characters of each
    public static String joinTrimmedSuffixes(String delim, String... guids)
    {
        // A null array gives "", and so does an array whose entries are all null or empty.
        if (guids == null)
        {
            return "";
        }

        final List<String> trimmed = new ArrayList<>();
        final int maxLen = 6;

        for (String guid : guids)
        {
            if (!TextUtils.isEmpty(guid))
            {
                // Example: "0123456789" keeps "456789"; a guid of six characters or fewer is kept
                // whole.
                if (guid.length() > maxLen)
                {
                    guid = guid.substring(guid.length() - maxLen);
                }

                trimmed.add(guid);
            }
        }

        // The list holds no nulls or empty strings, so joinNonNull here only inserts the
        // delimiters.
        return joinNonNull(delim, trimmed.toArray(new String[trimmed.size()]));
    }

    /**
     * Affects only events constructed afterwards, since putFavoriteUse reads it in the
     * constructor.
     */
    public static void setFavoriteUse(final FavoriteUse favoriteUse)
    {
        currentFavoriteUse = favoriteUse;
    }

    /**
     * Leaves feature null, so setFeature has to run before any field setter, because putParam
     * reads the feature's prefix.
     */
    public YMKApplyBaseEvent(String msg) {
        super(msg);
    }

    /**
     * putVersion goes first because it makes sure the parameter map exists before the look guid
     * and source are added.
     */
    protected YMKApplyBaseEvent(String msg, EventFeature feature) {
        super(msg);
        this.feature = feature;
        putVersion();
        this.params.put("look_guid", currentLookGuid);
        putFavoriteUse();
        // Look guid, favorite use and source are all snapshots of the static state at the moment
        // of construction.
        currentSource.addSourceParam(this.params);

        // Each event built here from the shade-finder camera also gets the "shade_finder" flag.
        if (currentSource == Source.SHADE_FINDER_CAM)
        {
            putShadeFinder();
        }
    }

    /**
     * A null guid leaves the current one unchanged; the default original looks id is stored as
     * "original", the same value resetLookGuid uses.
     */
    public static void setLookGuid(final String lookGuid)
    {
        if (lookGuid != null)
        {
            if ("default_original_looks".equals(lookGuid))
            {
                currentLookGuid = "original";
            }
            else
            {
                currentLookGuid = lookGuid;
            }
        }
    }

    /**
     * Returns both the look guid and the favorite use to their starting values.
     */
    public static void resetLookGuid()
    {
        currentLookGuid = "original";
        resetFavoriteUse();
    }

    private static void resetFavoriteUse() {
        currentFavoriteUse = FavoriteUse.NO;
    }

    public static String getLookGuid()
    {
        return currentLookGuid;
    }

    /**
     * Wraps the single item in a one-element list; the contour and highlight cases read a second
     * list entry, so callers pass those through applyFeatureList with two items.
     */
    public static void applyFeature(EventFeature feature, MakeupState.MakeupItem item, YMKApplyBaseEvent event) {
        applyFeatureList(feature, Collections.singletonList(item), event);
    }

    public static void applyFeatureList(EventFeature feature, List<MakeupState.MakeupItem> items, YMKApplyBaseEvent event) {
        // Nothing is written for an empty list or a missing event.
        if (CollectionUtils.isEmpty(items) || event == null) {
            return;
        }

        MakeupState.MakeupItem item = null;
        // This first switch only validates: contour and highlight features need at least one of
        // the first two entries to be non-null, and every other feature needs a non-null first
        // entry.
        switch (feature) {
            case FaceContourPattern:
            case FaceHighlight:
            case HighlightContour:
                if (CollectionUtils.isEmpty(items) ||
                        (items.get(0) == null && items.get(1) == null)) {
                    return;
                }
                break;
            default:
                item = items.get(0);
                if (item == null) {
                    return;
                }
                break;
        }

        // The second switch dispatches by how the feature stores its data; features not listed
        // here, such as BlemishRemoval, write nothing through this path.
        switch (feature) {
            case FaceContourPattern:
            case FaceHighlight:
            case HighlightContour:
                applyMultiFeatureList(feature, items, event);
                break;
            case Blush:
            case Eyelashes:
            case EyeLiner:
            case Eyebrows:
            case Foundation:
                applyPaletteItem(feature, item, event);
                break;
            case EyeColor:
            case Wig:
                applyPatternItem(feature, item, event);
                break;
            case HairDye:
                applyMultiItem(feature, item, event);
                break;
            case EyeShadow:
                applyGroupItem(feature, item, event);
                break;
            case LipColor:
                applyLipstickItem(feature, item, event);
                break;
            case DoubleEyelid:
                applyDoubleEyelidItem(feature, item, event);
                break;
            case FaceArt:
                applyTextureItem(item, event);
                break;
        }
    }

    /**
     * Writes "_yn" only for BlemishRemoval and RedEyeRemoval; any other feature or a null value
     * leaves the event unchanged.
     */
    public static void applyBooleanFeature(EventFeature feature, Boolean data, YMKApplyBaseEvent event) {
        if (event == null || data == null) {
            return;
        }

        switch (feature) {
            case BlemishRemoval:
            case RedEyeRemoval:
                event.setYn(data);
                break;
        }
    }

    /**
     * Writes the slider value as a whole-number string, for example 35 becomes "35"; features
     * outside the two groups are ignored.
     */
    public static void applyIntensityFeature(EventFeature feature, int value, YMKApplyBaseEvent event) {
        if (event == null) {
            return;
        }

        switch (feature) {
            case EyeBagRemoval:
            case EyeSparkle:
            case SkinSmoothener:
            case FaceContourPattern:
            case NoseEnhance:
            case ShineRemoval:
            case TeethWhitener:
                event.setIntensity(String.valueOf(value));
                break;
            case EyeEnlarger:
            case FaceReshaper:
                // -1000 is reported as zero
                event.setIntensity(value == -1000 ? "0" : String.valueOf(value));
                break;
        }
    }

    /**
     * Handles single-palette features: the item's palette guid resolves to a descriptor, whose
     * colors give the comma-joined color code and the color count.
     */
    private static void applyPaletteItem(EventFeature feature, MakeupState.MakeupItem item, YMKApplyBaseEvent event) {
        // For eyelashes the SKU subtype can switch the event feature, which changes the prefix of
        // every key written after this point, so this must come before the setters.
        if (feature == EventFeature.Eyelashes) {
            String productGuid = "";
            // Without SKU metadata the subtype key is empty; only a subtype other than NONE
            // replaces the feature.
            if (item.getSkuMetadata() != null)
            {
                productGuid = item.getSkuMetadata().getSubType();
            }
            ItemSubType subType = ItemSubType.findByQueryKey(BeautyMode.EYE_LASHES, productGuid);
            if (subType != ItemSubType.NONE)
            {
                event.setFeature(subType.getEventFeature());
            }
        }

        String paletteGuid = item.getPaletteId();
        ColorDescriptor descriptor = PanelDataCenter.getPalette(paletteGuid);
        // An unknown palette returns here, before any field is written.
        if (descriptor == ColorDescriptor.EMPTY) {
            return;
        }

        List<ColorData> source_color = PanelDataCenter.getPaletteColors((descriptor));
        String[] guids = new String[source_color.size()];
        for (int i = 0; i < source_color.size(); ++i) {
            guids[i] = source_color.get(i).getId();
        }
        // Example: color ids "aaaa111111" and "bbbb222222" become "111111,222222".
        String paletteColorGuids = joinWithComma(guids);
        String patternGuid = item.getPatternId();
        // Strength is a float, so a strength of 50 is written as "50.0".
        float intensity = item.getStrength();

        // SKU and item guids are written only for palettes that carry a SKU guid.
        if (descriptor.getSkuGuid() != null)
        {
            String skuGuid = descriptor.getSkuGuid();
            String itemGuid = descriptor.getItemGuid();
            event.setSkuGuid(skuGuid);
            event.setItemGuid(itemGuid);
        }
        event.setPaletteGuid(paletteGuid);
        event.setColorCode(paletteColorGuids);
        event.setPatternGuid(patternGuid);
        event.setIntensity(String.valueOf(intensity));
        event.setColorCount(String.valueOf(source_color.size()));

        // A shade-finder foundation adds the shade_finder flag and a color_matched entry; this
        // branch reads the SKU metadata directly, so it expects the item to carry it.
        if (currentSource == Source.SHADE_FINDER_CAM && feature == EventFeature.Foundation)
        {
            event.putShadeFinder();

            String sku = item.getSkuMetadata().getSkuGuid();
            final List<ShadeFinderUtils.ShadeFinderCategory> cats = ShadeFinderUtils.getItemCategoriesForSku(sku, paletteGuid);
            // All categories share the "color_matched" key, so the last non-NONE category in the
            // list is the one kept.
            for (ShadeFinderUtils.ShadeFinderCategory category : cats)
            {
                event.putColorMatched(category);
            }
        }
    }

    /**
     * Handles pattern-based features: the colors come from the item itself rather than from the
     * palette, and the pattern has to resolve through PanelDataCenter.
     */
    private static void applyPatternItem(EventFeature feature, MakeupState.MakeupItem item, YMKApplyBaseEvent event) {
        String paletteGuid = item.getPaletteId();
        List<?> colorList = item.getColors();

        // Missing colors, or an unknown pattern below, return before anything is written.
        if (colorList == null) {
            return;
        }

        String[] guids = new String[colorList.size()];
        for (int i = 0; i < colorList.size(); i++) {
            // Each entry of the item's color list is expected to be a ColorData.
            ColorData colorData = (ColorData) colorList.get(i);
            guids[i] = colorData.getId();
        }

        String paletteColorGuids = joinWithComma(guids);
        String patternGuid = item.getPatternId();
        PatternData patternData = PanelDataCenter.getPattern(patternGuid);

        if (patternData == null) {
            return;
        }

        float intensity = item.getStrength();
        // Wig intensity is reported inverted: a strength of 30 is written as "70.0".
        if (feature == EventFeature.Wig) {
            intensity = 100 - intensity;
        }

        if (patternData.getSkuGuid() != null)
        {
            String skuGuid = patternData.getSkuGuid();
            String itemGuid = patternData.getItemGuid();
            event.setSkuGuid(skuGuid);
            event.setItemGuid(itemGuid);
        }
        event.setPatternGuid(patternGuid);
        event.setPaletteGuid(paletteGuid);
        event.setColorCode(paletteColorGuids);
        event.setIntensity(String.valueOf(intensity));
        event.setColorCount(String.valueOf(colorList.size()));
    }

    /**
     * Builds caret-joined lists for hair dye with one entry per color of the item, which is
     * expected to be a ContourItem.
     */
    private static void applyMultiItem(EventFeature feature, MakeupState.MakeupItem item, YMKApplyBaseEvent event) {
        MakeupState.ContourItem contourItem = (MakeupState.ContourItem) item;

        final List<String> paletteGuids = contourItem.getNames();

        final List<ColorDescriptor> descriptors = new ArrayList<>();
        // Each palette name is resolved up front; the descriptors keep the order of the names so
        // they can be indexed by color position.
        for (String guid : paletteGuids)
        {
            descriptors.add(PanelDataCenter.getPalette(guid));
        }

        final List<Integer> intensityList = contourItem.getColorIntensities();
        final List<ColorData> colors = contourItem.getColors();
        final boolean reverse = contourItem.isColorReversed();

        final int colorCount = colors.size();
        final String skuSetGuid = contourItem.getSkuSetGuid();

        List<String> locallist = new ArrayList<>();
        String paletteGuidList = "";
        String paletteIndexList = "";
        String patternGuidList = "";
        String intensityList_final = "";
        String itemGuidList_final = "";
        String skuGuidList_final = "";

        for (int i = 0; i < colorCount; i++)
        {
            final ColorData data = colors.get(i);

            // The pattern guid is repeated once per color only when there are two or more colors;
            // a single color leaves the pattern list empty, so setPatternGuidList writes nothing.
            if (colorCount > 1)
            {
                patternGuidList = patternGuidList + (TextUtils.isEmpty(patternGuidList) ? contourItem.getPatternId() : ("^" + contourItem.getPatternId()));
            }

            // With a SKU set every index is 0; otherwise it is the color position, counted from
            // the end when colors are reversed, so three reversed colors give "2^1^0".
            int index;
            if (!TextUtils.isEmpty(skuSetGuid))
            {
                index = 0;
            }
            else
            {
                index = reverse ? (colorCount - 1 - i) : i;
            }

            paletteIndexList = paletteIndexList + (TextUtils.isEmpty(paletteIndexList) ? index : ("^" + index));

            locallist.add(data.getId());

            // Missing intensities are filled with 0, so two colors with intensities [60] give
            // "60^0".
            int intensity = 0;
            if (i < intensityList.size())
            {
                intensity = intensityList.get(i);
            }
            String intensity_str = "" + intensity;
            intensityList_final = intensityList_final + (TextUtils.isEmpty(intensityList_final) ? intensity_str : ("^" + intensity_str));

            // One palette per color, or a single palette shared by all colors
            int paletteIdx = -1;
            if (descriptors.size() > 1)
            {
                paletteIdx = i;
            }
            else if (descriptors.size() == 1)
            {
                paletteIdx = 0;
            }

            // When the item has no palette names, no palette, SKU or item guid entries are added;
            // with more than one name the color position indexes the names, so there must be at
            // least as many names as colors.
            if (paletteIdx != -1)
            {
                final ColorDescriptor descriptor = descriptors.get(paletteIdx);
                if (descriptor.getSkuGuid() != null)
                {
                    skuGuidList_final = skuGuidList_final + (TextUtils.isEmpty(skuGuidList_final) ? descriptor.getSkuGuid() : ("^" + descriptor.getSkuGuid()));
                    itemGuidList_final = itemGuidList_final + (TextUtils.isEmpty(itemGuidList_final) ? descriptor.getItemGuid() : ("^" + descriptor.getItemGuid()));
                }

                paletteGuidList = paletteGuidList + (TextUtils.isEmpty(paletteGuidList) ? paletteGuids.get(paletteIdx) : ("^" + paletteGuids.get(paletteIdx)));
            }

        }

        String[] source_guids = new String[locallist.size()];
        locallist.toArray(source_guids);

        // Color ids are caret-joined, each cut to its last six characters.
        String colorCodeList = joinTrimmedSuffixes("^", source_guids);

        event.setFeature(feature);
        event.setPaletteGuidList(paletteGuidList);
        event.setPatternGuidList(patternGuidList);
        event.setPaletteIndexList(paletteIndexList);
        event.setPaletteColorList(colorCodeList);

        event.setItemGuidList(itemGuidList_final);
        event.setSkuGuidList(skuGuidList_final);

        event.setIntensityList(intensityList_final);
        event.setColorCount(String.valueOf(colorCount));

        // The SKU set guid is written only when present, the same condition that forced every
        // index to 0.
        if (!TextUtils.isEmpty(skuSetGuid))
        {
            event.setSkuSetGuid(skuSetGuid);
        }
    }

    /**
     * Builds caret-joined lists for eye shadow with one entry per color unit of the item, which is
     * expected to be an EyeShadowItem; every unit shares the item's single palette.
     */
    private static void applyGroupItem(EventFeature feature, MakeupState.MakeupItem item, YMKApplyBaseEvent event) {

        MakeupState.EyeShadowItem eyeShadowItem = (MakeupState.EyeShadowItem) item;

        String paletteGuidList = "";
        String colorUnitNameList = "";
        String itemGuidList_final = "";
        String skuGuidList_final = "";
        String intensityList_final = "";
        String paletteIndexList = "";
        String shimmerIntensityList_final = "";

        String paletteGuid = eyeShadowItem.getPaletteId();
        ColorDescriptor descriptor = PanelDataCenter.getPalette(paletteGuid);

        List<MakeupState.EyeShadowItem.ColorUnit> colorUnits = eyeShadowItem.getUnits();

        List<String> locallist = new ArrayList<>();
        for (int i = 0; i < colorUnits.size(); i++)
        {
            MakeupState.EyeShadowItem.ColorUnit colorUnit = colorUnits.get(i);
            List<ColorData> colors = colorUnit.getColors();

            colorUnitNameList = colorUnitNameList + (TextUtils.isEmpty(colorUnitNameList) ? colorUnit.getPatternId() : ("^" + colorUnit.getPatternId()));

            // The unit's palette color index selects one of its colors; an index outside the
            // unit's colors yields empty color, shimmer and intensity entries.
            int colorIndex = colorUnit.getPaletteColorIndex();
            paletteIndexList = paletteIndexList + (TextUtils.isEmpty(paletteIndexList) ? colorIndex : ("^" + colorIndex));
            // Empty color ids are dropped by joinTrimmedSuffixes, so the color list can hold fewer
            // entries than the index list.
            locallist.add((colorIndex >= 0) && (colorIndex < colors.size()) ? colors.get(colorIndex).getId() : "");

            // Shimmer comes from the selected color's index and intensity from its weight. An
            // empty entry adds nothing, and while a list is still empty the next entry gets no
            // leading caret.
            String shimmer_str = colorIndex >= 0 && colorIndex < colors.size() ? String.valueOf(colors.get(colorIndex).getIndex()) : "";
            shimmerIntensityList_final = shimmerIntensityList_final + (!TextUtils.isEmpty(shimmerIntensityList_final) ? ("^" + shimmer_str) : shimmer_str);

            String intensity_str = colorIndex >= 0 && colorIndex < colors.size() ? String.valueOf(colors.get(colorIndex).getWeight()) : "";
            intensityList_final = intensityList_final + (!TextUtils.isEmpty(intensityList_final) ? ("^" + intensity_str) : intensity_str);

            // A custom item or a custom-source palette adds no palette, SKU or item guid entries;
            // otherwise the same palette guid is repeated once per unit.
            if (!eyeShadowItem.isCustom() && descriptor.getSourceType() != SourceType.CUSTOM)
            {
                if (descriptor.getSkuGuid() != null)
                {
                    skuGuidList_final = skuGuidList_final + (TextUtils.isEmpty(skuGuidList_final) ? descriptor.getSkuGuid() : ("^" + descriptor.getSkuGuid()));
                    itemGuidList_final = itemGuidList_final + (TextUtils.isEmpty(itemGuidList_final) ? descriptor.getItemGuid() : ("^" + descriptor.getItemGuid()));
                }

                paletteGuidList = paletteGuidList + (TextUtils.isEmpty(paletteGuidList) ? paletteGuid : ("^" + paletteGuid));
            }
        }

        String[] source_guids = new String[locallist.size()];
        locallist.toArray(source_guids);

        String colorCodeList = joinTrimmedSuffixes("^", source_guids);

        event.setFeature(feature);
        event.setPaletteGuidList(paletteGuidList);
        event.setPatternGuidList(colorUnitNameList);
        event.setPaletteIndexList(paletteIndexList);
        event.setPaletteColorList(colorCodeList);

        event.setItemGuidList(itemGuidList_final);
        event.setSkuGuidList(skuGuidList_final);

        event.setIntensityList(intensityList_final);
        event.setShimmerIntensityList(shimmerIntensityList_final);
        // The color count is the number of units, including units whose index selected no color.
        event.setColorCount(String.valueOf(colorUnits.size()));
    }

    /**
     * Reads the first two list entries, each expected to be a HighlightItem or null; both are
     * reported when either is null, when their palettes match, or for HighlightContour.
     */
    private static void applyMultiFeatureList(final EventFeature feature, final List<MakeupState.MakeupItem> items, final YMKApplyBaseEvent event) {
        MakeupState.MakeupItem item1 = items.get(0);
        MakeupState.MakeupItem item2 = items.get(1);

        // With different palettes, highlight reports only the first item and contour only the second
        List<MakeupState.MakeupItem> highlightItems = (item1 != null && item2 != null) && !Preconditions2.equal(item1.getPaletteId(), item2.getPaletteId()) ? ((feature == EventFeature.FaceHighlight) ? Collections.singletonList(items.get(0)) : ((feature == EventFeature.FaceContourPattern ? Collections.singletonList(items.get(1)) : items))) : items;

        String paletteGuidList = "";
        String patternGuidList = "";
        String paletteIndexList = "";
        String itemGuidList_final = "";
        String skuGuidList_final = "";
        String intensityList_final = "";
        int itemCount = 0;

        MakeupState.HighlightItem highlightItem;

        List<String> locallist = new ArrayList<>();

        // Entries that are null or lack a palette or pattern guid are skipped and not counted.
        for (int i = 0; i < highlightItems.size(); i++) {
            highlightItem = (MakeupState.HighlightItem) highlightItems.get(i);
            if ((highlightItem == null) || TextUtils.isEmpty(highlightItem.getPaletteId()) || TextUtils.isEmpty(highlightItem.getPatternId())) {
                continue;
            }

            ColorDescriptor descriptor = PanelDataCenter.getPalette(highlightItem.getPaletteId());
            paletteGuidList = paletteGuidList + (TextUtils.isEmpty(paletteGuidList) ? highlightItem.getPaletteId() : ("^" + highlightItem.getPaletteId()));
            patternGuidList = patternGuidList + (TextUtils.isEmpty(patternGuidList) ? highlightItem.getPatternId() : ("^" + highlightItem.getPatternId()));
            paletteIndexList = paletteIndexList + (TextUtils.isEmpty(paletteIndexList) ? highlightItem.getColorIndex() : ("^" + highlightItem.getColorIndex()));
            // A color index outside the item's colors adds an empty entry, which
            // joinTrimmedSuffixes later drops.
            locallist.add(highlightItem.getColorIndex() < highlightItem.getColors().size() && highlightItem.getColorIndex() >= 0 ? highlightItem.getColors().get(highlightItem.getColorIndex()).getId() : "");

            // "Perfect" stands in for palettes without a SKU and is stripped before reporting
            String guid = !TextUtils.isEmpty(descriptor.getSkuGuid()) ? descriptor.getItemGuid() : "Perfect";
            itemGuidList_final = itemGuidList_final + (TextUtils.isEmpty(itemGuidList_final) ? "" : (guid.contains("^") ? "" : "^")) + guid;

            // Example for two items where only the second palette has SKU "S2": the list grows to
            // "Perfect^S2", and removing the placeholder below leaves "^S2".
            guid = !TextUtils.isEmpty(descriptor.getSkuGuid()) ? descriptor.getSkuGuid() : "Perfect";
            skuGuidList_final = skuGuidList_final + (TextUtils.isEmpty(skuGuidList_final) ? "" : (skuGuidList_final.contains("^") ? "" : "^")) + guid;

            String intensity_str = highlightItem.getColorIndex() < highlightItem.getColors().size()
                && highlightItem.getColorIndex() >= 0 ? String.valueOf(((ColorData) highlightItem.getColors().get(highlightItem.getColorIndex())).getWeight()) : "";
            intensityList_final = intensityList_final + (!TextUtils.isEmpty(intensityList_final) ? "^" + intensity_str : intensity_str);
            itemCount++;
        }

        String[] source_guids = new String[locallist.size()];
        locallist.toArray(source_guids);

        String colorCodeList = joinTrimmedSuffixes("^", source_guids);

        event.setFeature(feature);
        event.setPaletteGuidList(paletteGuidList);
        event.setPatternGuidList(patternGuidList);
        event.setPaletteIndexList(paletteIndexList);
        event.setPaletteColorList(colorCodeList);

        if (!TextUtils.isEmpty(itemGuidList_final))
        {
            // If both palettes lacked a SKU the list becomes "^" after removal and is not written;
            // a single item without a SKU leaves "" and is not written either.
            String itemGuidList_final4OKC = itemGuidList_final.replace("Perfect", "");

            if (!TextUtils.isEmpty(itemGuidList_final4OKC) && !Preconditions2.equal(itemGuidList_final4OKC, "^"))
            {
                event.setItemGuidList(itemGuidList_final4OKC);
            }
        }

        if (!TextUtils.isEmpty(skuGuidList_final))
        {
            String skuGuidList_final4OKC = skuGuidList_final.replace("Perfect", "");

            if (!TextUtils.isEmpty(skuGuidList_final4OKC) && !Preconditions2.equal(skuGuidList_final4OKC, "^"))
            {
                event.setSkuGuidList(skuGuidList_final4OKC);
            }
        }

        event.setIntensityList(intensityList_final);
        // The color count is the number of entries that passed the checks, not the size of the
        // list.
        event.setColorCount(String.valueOf(itemCount));
    }

    /**
     * Handles lipstick like a palette item, adding the texture from the pattern's style group and,
     * for two-color palettes, the style name.
     */
    private static void applyLipstickItem(EventFeature feature, MakeupState.MakeupItem item, YMKApplyBaseEvent event) {
        String paletteGuid = item.getPaletteId();
        ColorDescriptor descriptor = PanelDataCenter.getPalette(paletteGuid);
        if (descriptor == ColorDescriptor.EMPTY) {
            return;
        }

        List<ColorData> source_color = PanelDataCenter.getPaletteColors(descriptor);
        String[] guids = new String[source_color.size()];
        for (int i = 0; i < source_color.size(); ++i) {
            guids[i] = source_color.get(i).getId();
        }
        String paletteColorGuids = joinWithComma(guids);
        String patternGuid = item.getPatternId();

        PatternData patternData = PanelDataCenter.getPattern(patternGuid);
        // An unknown pattern also returns before any field is written.
        if (patternData == null) {
            return;
        }

        float intensity = item.getStrength();
        String patternGroupName = null;

        // Patterns without a style descriptor leave the texture null, which putParam then skips.
        if (patternData.getStyleDescriptor() != null)
        {
            patternGroupName = patternData.getStyleDescriptor().getStyleGroup().getStyleName();
        }

        if (descriptor.getSkuGuid() != null)
        {
            String skuGuid = descriptor.getSkuGuid();
            String itemGuid = descriptor.getItemGuid();
            event.setSkuGuid(skuGuid);
            event.setItemGuid(itemGuid);
        }
        event.setPaletteGuid(paletteGuid);
        event.setColorCode(paletteColorGuids);
        event.setPatternGuid(patternGuid);
        event.setIntensity(String.valueOf(intensity));
        event.setTexture(patternGroupName);
        // Only a palette of exactly two colors looks up a lipstick style; a missing or unnamed
        // style writes nothing.
        if (source_color.size() == 2) {
            LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyleFromPalette(paletteGuid);
            if (lipstickStyle != null && !TextUtils.isEmpty(lipstickStyle.getName()))
            {
                event.setStyle(lipstickStyle.getName());
            }
        }
        event.setColorCount(String.valueOf(source_color.size()));
    }

    /**
     * Double eyelid writes only the pattern guid and the strength, and nothing at all when the
     * pattern is unknown.
     */
    private static void applyDoubleEyelidItem(EventFeature feature, MakeupState.MakeupItem item, YMKApplyBaseEvent event) {
        String patternGuid = item.getPatternId();
        PatternData patternData = PanelDataCenter.getPattern(patternGuid);
        if (patternData == null) {
            return;
        }
        float intensity = item.getStrength();
        event.setPatternGuid(patternGuid);
        event.setIntensity(String.valueOf(intensity));
    }

    /**
     * Joins the face art item's ids with commas, skipping nulls and keeping each id whole rather
     * than cutting it to six characters; the item is expected to be a FaceArtItem.
     */
    private static void applyTextureItem(MakeupState.MakeupItem item, YMKApplyBaseEvent event) {
        List<String> guidList = ((MakeupState.FaceArtItem) item).getIds();
        String patternGuid = joinNonNull(",", guidList.toArray(new String[guidList.size()]));
        event.setPatternGuid(patternGuid);
    }

    /**
     * Replacing the feature changes the prefix of keys written afterwards; keys already in the map
     * keep their old prefix.
     */
    public void setFeature(EventFeature feature) {
        this.feature = feature;
    }

    /**
     * Creates the map lazily; putVersion and putParam call it, while putFavoriteUse and the
     * shade-finder writers expect the map to exist already.
     */
    void ensureParams(){
        if (this.params == null){
            this.params = new HashMap<>();
        }
    }

    /**
     * The key becomes the feature's prefix followed by key, so prefix P and "_intensity" store
     * P_intensity. Null and empty values are dropped, so a setter never clears an existing entry.
     */
    private void putParam(final String key, final String val)
    {
        ensureParams();
        if (null != val && !val.isEmpty())
        {
            this.params.put(this.feature.getEventPrefix() + key, val);
        }
    }

    /**
     * The version is the fixed value "7" for events built by the feature constructor.
     */
    void putVersion() {
        ensureParams();

        this.params.put("ver", "7");
    }

    /**
     * Writes the favorite use current at call time, without the feature prefix.
     */
    void putFavoriteUse()
    {
        this.params.put("favorite_use", currentFavoriteUse.getValue());
    }

    /**
     * Adds the common parameters to the same map and returns this event so the call can be
     * chained.
     */
    public YMKApplyBaseEvent prepare() {
        Map<String, String> map = this.params;
        addCommonParams(map);
        return this;
    }

    public void setProductId(String productId) {
        putParam("_product_id", productId);
    }

    public void setSkuSetGuid(String skuSetGuid) {
        putParam("_sku_set_guid", skuSetGuid);
    }

    public void setSkuGuid(String skuGuid)
    {
        putParam("_sku_guid", skuGuid);
    }

    public void setColorCount(String colorCount) {
        putParam("_color_count", colorCount);
    }

    public void setSkuGuidList(String skuGuidList) {
        putParam("_sku_guid_list", skuGuidList);
    }

    public void setItemGuid(String itemGuid) {
        putParam("_item_guid", itemGuid);
    }

    public void setItemGuidList(String itemGuidList) {
        putParam("_item_guid_list", itemGuidList);
    }

    public void setColorCode(String colorCode) {
        putParam("_color_code", colorCode);
    }

    public void setPaletteColorList(String paletteColorGuid) {
        putParam("_palette_color_list", paletteColorGuid);
    }

    public void setPaletteGuid(String paletteGuid) {
        putParam("_palette_guid", paletteGuid);
    }

    public void setPaletteGuidList(String paletteGuidList) {
        putParam("_palette_guid_list", paletteGuidList);
    }

    public void setPaletteIndexList(String paletteIndexList) {
        putParam("_palette_index_list", paletteIndexList);
    }

    public void setPatternGuid(String patternGuid) {
        putParam("_pattern_guid", patternGuid);
    }

    public void setPatternGuidList(String patternGuidList) {
        putParam("_pattern_guid_list", patternGuidList);
    }

    public void setIntensity(String intensity) {
        putParam("_intensity", intensity);
    }

    public void setIntensityList(String intensityList) {
        putParam("_intensity_list", intensityList);
    }

    public void setShimmerIntensityList(String shimmerIntensityList) {
        putParam("_shimmer_intensity_list", shimmerIntensityList);
    }

    public void setTexture(String texture) {
        putParam("_texture", texture);
    }

    public void setTemplateNames(String templateNames) {
        putParam("_template_names", templateNames);
    }

    /**
     * Booleans are encoded as "1" for true and "0" for false.
     */
    public void setYn(boolean yn) {
        putParam("_yn", yn ? "1" : "0");
    }

    protected void setStyle(String style) {
        putParam("_style", style);
    }

    /**
     * Written without the feature prefix, unlike the setters; the value comes from yesNo(true).
     */
    private void putShadeFinder()
    {
        this.params.put("shade_finder", yesNo(true));
    }

    /**
     * NONE writes nothing; any other category overwrites an earlier color_matched value.
     */
    private void putColorMatched(final ShadeFinderUtils.ShadeFinderCategory category)
    {
        if (category != ShadeFinderUtils.ShadeFinderCategory.NONE)
        {
            this.params.put("color_matched", category.getEventName());
        }
    }

    /**
     * Starts a session by resetting the saving-page event, setting the tryout flags and marking
     * the save event changed; a later setSource clears that changed mark.
     */
    public static void beginSession()
    {
        YMKSavingPageEvent.reset();
        YMKTryoutEvent.setFlags(true, false);
        YMKSaveEvent.setChanged(true);
    }

    /**
     * Clears the tryout flags by passing false for both of the flags that beginSession sets.
     */
    public static void endTryout()
    {
        YMKTryoutEvent.setFlags(false, false);
    }

    /**
     * Which kind of favorite look is in use; its value is written under "favorite_use".
     */
    public enum FavoriteUse
    {
        NO("no"),
        PF_LOOK("pf_look"),
        MY_LOOK("my_look");

        private final String eventValue;

        FavoriteUse(final String eventValue)
        {
            this.eventValue = eventValue;
        }

        public final String getValue()
        {
            return eventValue;
        }
    }
}
