/*
 * Turns the current live-makeup state held by BeautyRegistry into a MakeupState snapshot, one item
 * per enabled beauty mode, and keeps the SKU metadata that those items carry. buildMakeupData is
 * the entry point: it walks every BeautyMode and sends each enabled one to a per-mode builder.
 * Most builders start from buildItem, which copies the effect colors, path, name and strength for
 * a mode. SKU metadata is stored beforehand through putSku or putSkuForSubType in a static cache
 * keyed by registry, then mode, then sub type, and is read back by getSku or getSkuForSubType
 * while items are built. clearSession and retainCurrentSession prune that cache between sessions.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.ColorPayload;
import com.pf.makeupcam.camera.MakeupConfig;
import com.pf.makeupcam.camera.MakeupSettingList;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord.MakeupParams;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

public class LiveMakeupDataBuilder {

    // SKU metadata per registry instance, then per beauty mode and item sub type
    private static final Map<BeautyRegistry, Map<BeautyMode, Map<ItemSubType, SkuMetadata>>> sessionCache = new HashMap<>();

    /**
     * Empties only the per-mode map of the current registry; maps held for other registries stay.
     * If the current registry had no map yet, getSessionMap first adds an empty one, so the cache
     * is never left without an entry for it. The registry itself is then reset.
     */
    public static void clearSession() {
        getSessionMap().clear();
        BeautyRegistry.getCurrent().reset();
    }

    /**
     * The map must be read before sessionCache.clear(), because the clear drops every registry's
     * entry. Afterwards at most one entry remains, keyed by BeautyRegistry.getInstance(); if that
     * registry had no map, the cache ends up empty.
     */
    public static void retainCurrentSession() {
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> map = sessionCache.get(BeautyRegistry.getInstance());

        sessionCache.clear();

        if (map != null) {
            sessionCache.put(BeautyRegistry.getInstance(), map);
        }

        BeautyRegistry.clearAllKeys();
    }

    /**
     * Returns null when the mode has no effects or its extra data is not a MakeupSettingList; the
     * instanceof check also guards the cast below.
     */
    public static MakeupState.EyeShadowItem buildEyeShadow() {
        if (BeautyRegistry.getCurrent().getEffects(BeautyMode.EYE_SHADOW) == null) {
            return null;
        }

        if (!(BeautyRegistry.getCurrent().getExtra(BeautyMode.EYE_SHADOW) instanceof MakeupSettingList)) {
            return null;
        }

        // Guava's Lists.transform returns a lazy view, so toEyeShadowItem runs on each element
        // access rather than once, and later changes to the settings list show through the item's
        // color units.
        List<MakeupState.EyeShadowItem.ColorUnit> colorUnits = Lists.transform(((MakeupSettingList) BeautyRegistry.getCurrent().getExtra(BeautyMode.EYE_SHADOW)).getSettings(), new Function<MakeupSettingList.MakeupSetting, MakeupState.EyeShadowItem.ColorUnit>() {
            public MakeupState.EyeShadowItem.ColorUnit apply(MakeupSettingList.MakeupSetting setting) {
                return toEyeShadowItem(setting);
            }
        });
        return new MakeupState.EyeShadowItem(getSku(BeautyMode.EYE_SHADOW), colorUnits);
    }

    private static MakeupState.EyeShadowItem.ColorUnit toEyeShadowItem(MakeupSettingList.MakeupSetting setting) {
        // Checks the setting before its fields are copied into the color unit.
        Preconditions2.checkNotNull(setting);
        return new MakeupState.EyeShadowItem.ColorUnit(setting.getName(), setting.getCategory(), setting.getSubType(), setting.getMaskIndex(), setting.getColors());
    }

    public static MakeupState.MakeupItem buildEyeLines() {
        return buildItem(BeautyMode.EYE_LINES);
    }

    public static MakeupState.MakeupItem buildEyeLashes() {
        return buildItem(BeautyMode.EYE_LASHES);
    }

    public static MakeupState.MakeupItem buildBlush() {
        return buildItem(BeautyMode.BLUSH);
    }

    public static MakeupState.LipColorItem buildLipstick() {
        // A new list is filled, so the item does not share the registry's effects list object.
        List<YMKPrimitiveData.ColorData> colorList = new ArrayList();
        List<YMKPrimitiveData.ColorData> effects = BeautyRegistry.getCurrent().getEffects(BeautyMode.LIP_STICK);
        if (effects != null) {
            colorList.addAll(effects);
        }
        // Strength comes from the first color's intensity, e.g. 60 if that color holds 60; a null
        // or empty effects list falls back to the default strength cast to int.
        int newColorIndex = !CollectionUtils.isEmpty((Collection)effects)?
                effects.get(0).getIntensity() : (int)BeautyRegistry.defaultStrength(BeautyMode.LIP_STICK);
        String path = BeautyRegistry.getCurrent().getPath(BeautyMode.LIP_STICK);
        String name = BeautyRegistry.getCurrent().getName(BeautyMode.LIP_STICK);

        // Gloss and shimmer settings for the lip item come from the pattern record found by this
        // path and name.
        MakeupParams i = PanelRecordStore.getParams(YmkDatabase.getReadableDb(), path, name);

        // An intensity of -1 is treated as unset and replaced by the full default strength,
        // without the int cast used on the empty-list path.
        return new MakeupState.LipColorItem(getSku(BeautyMode.LIP_STICK), path, name, getLipstickStyleName(BeautyMode.LIP_STICK, BeautyRegistry.getCurrent().getName(BeautyMode.LIP_STICK)), colorList, newColorIndex == -1 ? BeautyRegistry.defaultStrength(BeautyMode.LIP_STICK) : newColorIndex, i.getGloss(), new MakeupState.LipColorParams(i.parseShimmerColor(), i.getShimmerIntensity(), i.getShimmerDensity(), i.getShimmerGranularity()));
    }

    /**
     * Shared base for most builders, using the same strength rule as buildLipstick: first color's
     * intensity, default when empty, default again when that intensity is -1.
     */
    private static MakeupState.MakeupItem buildItem(BeautyMode mode) {
        List<YMKPrimitiveData.ColorData> ColorDataList = new ArrayList();
        List<YMKPrimitiveData.ColorData> eff = BeautyRegistry.getCurrent().getEffects(mode);
        if (eff != null) {
            ColorDataList.addAll(eff);
        }
        int newColorIndex = !CollectionUtils.isEmpty((Collection)eff)?
                eff.get(0).getIntensity() : (int)BeautyRegistry.defaultStrength(mode);
        return new MakeupState.MakeupItem(getSku(mode),
                BeautyRegistry.getCurrent().getPath(mode),
                BeautyRegistry.getCurrent().getName(mode),
                BeautyRegistry.getCurrent().getLabel(mode),
                getLipstickStyleName(mode, BeautyRegistry.getCurrent().getName(mode)),
                ColorDataList,
                newColorIndex == -1? BeautyRegistry.defaultStrength(mode) : newColorIndex);
    }

    /**
     * Only LIP_STICK gets a style name, found by looking up the palette name; every other mode, or
     * an unknown palette, yields null.
     */
    private static String getLipstickStyleName(BeautyMode mode, String skuColorLabel) {
        if (mode != BeautyMode.LIP_STICK) {
            return null;
        }
        YMKPrimitiveData.LipstickStyle ls = PanelDataCenter.getLipstickStyleFromPalette(skuColorLabel);
        return ls != null ? ls.getStyleName() : null;
    }

    /**
     * Reuses buildItem's SKU, ids, colors and strength and adds the registry's eyebrow parameters.
     */
    public static MakeupState.EyebrowItem buildEyebrow() {
        MakeupState.MakeupItem ie = buildItem(BeautyMode.EYE_BROW);
        return new MakeupState.EyebrowItem(ie.getSkuMetadata(), ie.getPatternId(), ie.getPaletteId(), ie.getColors(), ie.getStrength(), BeautyRegistry.getCurrent().getEyebrowParams());
    }

    public static MakeupState.EyeColorItem buildEyeContact() {
        MakeupState.MakeupItem ie = buildItem(BeautyMode.EYE_CONTACT);
        // Colors are copied into a second new list before being handed over, together with the
        // registry's level.
        return new MakeupState.EyeColorItem(ie.getSkuMetadata(), ie.getPatternId(), ie.getPaletteId(), new ArrayList(ie.getColors()), ie.getStrength(), BeautyRegistry.getCurrent().getLevel());
    }

    public static MakeupState.FoundationItem buildSkinToner() {
        MakeupState.MakeupItem ie = buildItem(BeautyMode.SKIN_TONER);

        // The intensity mode is always NORMAL here, whatever the registry holds.
        return new MakeupState.FoundationItem(ie.getSkuMetadata(), ie.getPaletteId(), ie.getColors(), ie.getStrength(), YMKPrimitiveData.FoundationIntensityMode.NORMAL);
    }

    /**
     * Called with a HashSet of the face-art layers, so the order in which paths are added is not
     * tied to enum order.
     */
    private static MakeupState.FaceArtItem buildSkuNames(Iterable<BeautyMode> modes) {
        MakeupState.FaceArtItem faceArt = new MakeupState.FaceArtItem();
        for (BeautyMode mode : modes) {
            faceArt.addId(BeautyRegistry.getCurrent().getPath(mode));
        }
        return faceArt;
    }

    /**
     * The accessory builders share one shape: buildItem supplies the SKU and pattern id, and the
     * remaining constructor arguments are fixed constants.
     */
    private static MakeupState.EyewearItem buildEyeWear() {
        MakeupState.MakeupItem ie = buildItem(BeautyMode.EYE_WEAR);
        return new MakeupState.EyewearItem(ie.getSkuMetadata(), ie.getPatternId(), null, false);
    }

    private static MakeupState.HairBandItem buildHairBand() {
        MakeupState.MakeupItem ie = buildItem(BeautyMode.HAIR_BAND);
        return new MakeupState.HairBandItem(ie.getSkuMetadata(), ie.getPatternId(), null, false);
    }

    private static MakeupState.NecklaceItem buildNecklace() {
        MakeupState.MakeupItem ie = buildItem(BeautyMode.NECKLACE);
        return new MakeupState.NecklaceItem(ie.getSkuMetadata(), ie.getPatternId(), null, false);
    }

    private static MakeupState.EarringsItem buildEarrings() {
        MakeupState.MakeupItem ie = buildItem(BeautyMode.EARRINGS);
        return new MakeupState.EarringsItem(ie.getSkuMetadata(), ie.getPatternId(), null, null, false, false, true, true);
    }

    private static MakeupState.HatItem buildHat() {
        MakeupState.MakeupItem ie = buildItem(BeautyMode.HAT);
        return new MakeupState.HatItem(ie.getSkuMetadata(), ie.getPatternId(), null, false);
    }

    /**
     * buildItem runs before the type check, so when the extra data is not a ColorPayload its
     * result is dropped and null is returned.
     */
    public static MakeupState.ContourItem buildHairDye() {
        MakeupState.MakeupItem ie = buildItem(BeautyMode.HAIR_DYE);
        Object extra = BeautyRegistry.getCurrent().getExtra(BeautyMode.HAIR_DYE);
        if (!(extra instanceof ColorPayload)) {
            return null;
        }
        ColorPayload hairDye = (ColorPayload) extra;
        return new MakeupState.ContourItem(ie, hairDye);
    }

    /**
     * HIGHLIGHT selects the config's highlight setting; any other sub type selects its contour
     * setting. Null is returned when the extra data is not a MakeupConfig or the chosen setting is
     * absent.
     */
    public static MakeupState.HighlightItem buildFaceContour(ItemSubType type) {
        MakeupState.MakeupItem ie = buildItem(BeautyMode.FACE_CONTOUR);
        Object extra = BeautyRegistry.getCurrent().getExtra(BeautyMode.FACE_CONTOUR);
        if (!(extra instanceof MakeupConfig)) {
            return null;
        }
        MakeupConfig config = (MakeupConfig) extra;
        MakeupConfig.ItemSetting contour;
        if (type == ItemSubType.HIGHLIGHT) {
            contour = config.getHighlight();
        } else {
            contour = config.getContour();
        }
        if (contour == null) {
            return null;
        }
        // An index of -1 is unset: contour with several colors falls back to 1, otherwise 0
        return new MakeupState.HighlightItem(getSkuForSubType(BeautyMode.FACE_CONTOUR, type) == null
                        ? SkuManager2.DEFAULT_SKU
                        : getSkuForSubType(BeautyMode.FACE_CONTOUR, type),
                contour.getName(),
                contour.getCategory(),
                contour.getColors(),
                ie.getStrength(),
                config.getStrength(),
                contour.getMaskIndex() == -1? (type != ItemSubType.HIGHLIGHT && contour.getColors().size() != 1 ? 1 : 0) : contour.getMaskIndex(),
                contour.getColorIndex() == -1 ? (type != ItemSubType.HIGHLIGHT && contour.getColors().size() != 1 ? 1 : 0) : contour.getColorIndex());
    }

    /**
     * These modes are handled in buildMakeupData even when no path is set for them.
     */
    private static boolean isFilterMode(BeautyMode mode) {
        switch (mode) {
            case FACE_RESHAPER:
            case EYE_ENLARGER:
            case SKIN_TONER:
            case HAIR_DYE:
                return true;
            default:
                return false;
        }
    }

    public static MakeupState buildMakeupData() {
        MakeupState makeupData = new MakeupState();

        // Custom intensity is applied before the active check, so even the early return below
        // carries it.
        if (PreferenceHelper.hasCustomIntensity()) {
            makeupData.setCustomIntensity((float)PreferenceHelper.getCustomIntensity());
        }

        // While the registry is active, only the custom intensity is filled in and no per-mode
        // items are built.
        if (BeautyRegistry.getCurrent().active) {
            return makeupData;
        }

        // An empty or null face id leaves the snapshot's face id untouched.
        if (!TextUtils.isEmpty(BeautyRegistry.getCurrent().getFaceId())) {
            makeupData.setFaceId(BeautyRegistry.getCurrent().getFaceId());
        }

        makeupData.setHasTemplate(BeautyRegistry.getCurrent().hasTemplate());
        makeupData.setTemplateValid(BeautyRegistry.getCurrent().isTemplateValid());
        makeupData.setStyled(BeautyRegistry.getCurrent().getStyle() != YMKPrimitiveData.PrimitiveResult.NONE);
        makeupData.setFaceDetected(BeautyRegistry.getCurrent().isFaceDetected());

        // Both face-art layers are gathered here and turned into a single FaceArtItem after the
        // loop.
        Collection<BeautyMode> skuNamesForFaceArtSet = new HashSet();
        for (BeautyMode mode : BeautyMode.values()) {
            if (BeautyRegistry.getCurrent().isEnabled(mode)) {
                // An enabled mode is skipped unless it is a filter mode, has a path, or is
                // FACE_CONTOUR; e.g. BLUSH enabled with a null path adds no blush item.
                if (!(isFilterMode(mode) || BeautyRegistry.getCurrent().getPath(mode) != null || mode == BeautyMode.FACE_CONTOUR)) {
                } else {
                    // Modes without a case here add nothing, even when enabled and with a path.
                    switch (mode) {
                        case FACE_RESHAPER:
                            makeupData.setFaceReshaper(BeautyRegistry.getCurrent().getIntensity(BeautyMode.FACE_RESHAPER));
                            break;
                        case EYE_ENLARGER:
                            makeupData.setEyeEnlarger(BeautyRegistry.getCurrent().getIntensity(BeautyMode.EYE_ENLARGER));
                            break;
                        case SKIN_TONER:
                            makeupData.setFoundation(buildSkinToner());
                            break;
                        case HAIR_DYE:
                            makeupData.setHairDye(buildHairDye());
                            break;
                        case EYE_SHADOW:
                            makeupData.setEyeShadow(buildEyeShadow());
                            break;
                        case EYE_LINES:
                            makeupData.setEyeLiner(buildEyeLines());
                            break;
                        case EYE_LASHES:
                            makeupData.setEyelashes(buildEyeLashes());
                            break;
                        case BLUSH:
                            makeupData.setBlush(buildBlush());
                            break;
                        case LIP_STICK:
                            makeupData.setLipColor(buildLipstick());
                            break;
                        case EYE_BROW:
                            makeupData.setEyebrow(buildEyebrow());
                            break;
                        case EYE_CONTACT:
                            makeupData.setEyeColor(buildEyeContact());
                            break;
                        case FACE_ART:
                        case FACE_ART_LAYER_2:
                            skuNamesForFaceArtSet.add(mode);
                            break;
                        case EYE_WEAR:
                            makeupData.setEyewear(buildEyeWear());
                            break;
                        case HAIR_BAND:
                            makeupData.setHairBand(buildHairBand());
                            break;
                        case NECKLACE:
                            makeupData.setNecklace(buildNecklace());
                            break;
                        case EARRINGS:
                            makeupData.setEarrings(buildEarrings());
                            break;
                        case HAT:
                            makeupData.setHat(buildHat());
                            break;
                        case FACE_CONTOUR:
                            // Both items come from the same MakeupConfig; either one may be null
                            // if its setting is absent.
                            makeupData.setHighlight(buildFaceContour(ItemSubType.HIGHLIGHT));
                            makeupData.setShading(buildFaceContour(ItemSubType.CONTOUR));
                            break;
                    }
                }
            }
        }
        // The face-art item stays unset when neither layer was enabled.
        if (!skuNamesForFaceArtSet.isEmpty()) {
            makeupData.setFaceArt(buildSkuNames(skuNamesForFaceArtSet));
        }

        return makeupData;
    }

    /**
     * Creates the current registry's EnumMap on first use, so lookups as well as writes add an
     * entry for that registry to the cache.
     */
    private static Map<BeautyMode, Map<ItemSubType, SkuMetadata>> getSessionMap() {
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> modeMap = sessionCache.get(BeautyRegistry.getCurrent());
        if (modeMap == null) {
            modeMap = new EnumMap(BeautyMode.class);
            sessionCache.put(BeautyRegistry.getCurrent(), modeMap);
        }
        return modeMap;
    }

    /**
     * Stored under ItemSubType.NONE, the same key getSku reads.
     */
    public static void putSku(BeautyMode mode, SkuMetadata skuMetadata) {
        putSkuForSubType(mode, skuMetadata, ItemSubType.NONE);
    }

    /**
     * Reuses the mode's existing sub-type map or creates one; a second call for the same mode and
     * sub type replaces the earlier metadata.
     */
    public static void putSkuForSubType(BeautyMode mode, SkuMetadata skuMetadata, ItemSubType type) {
        Map<ItemSubType, SkuMetadata> itemSet = getSessionMap().get(mode);

        if (itemSet == null) {
            itemSet = new EnumMap(ItemSubType.class);
        }

        itemSet.put(type, skuMetadata);

        getSessionMap().put(mode, itemSet);
    }

    public static SkuMetadata getSku(BeautyMode mode) {
        return getSkuForSubType(mode, ItemSubType.NONE);
    }

    /**
     * Returns null when nothing was stored for the mode, or when the mode's map has no entry for
     * this sub type.
     */
    public static SkuMetadata getSkuForSubType(BeautyMode mode, ItemSubType type) {
        Map<ItemSubType, SkuMetadata> typeMap = getSessionMap().get(mode);

        if (typeMap == null) {
            return null;
        }

        return typeMap.get(type);
    }
}
